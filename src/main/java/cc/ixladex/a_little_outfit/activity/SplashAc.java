/*
 * Splash screen. It switches to fullscreen, waits about one second on a background thread so the
 * UI thread stays free, and then opens either the login or the guide screen depending on the guide
 * entity flag stored in App. It finishes itself so Back does not return to it.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.app.App;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.ac_splash)
public class SplashAc extends AppCompatActivity {
    @AfterViews
    void initView() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        new Thread() {
            @Override
            public void run() {
                try {
                    // If the thread is interrupted during the wait, no screen is started and the
                    // splash stays open.
                    sleep(1000);
                    Intent intent;
                    if (App.getGuideEntity() != null && App.getGuideEntity().isStartMain) {// 进入登录页
                        intent = new Intent(getApplication(), LoginAc_.class);
                    } else {// 进入引导页
                        intent = new Intent(getApplication(), GuideAc_.class);
                    }
                    startActivity(intent);
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
