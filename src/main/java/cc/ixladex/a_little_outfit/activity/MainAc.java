/*
 * Hosts the app's two tabs, swapping HomeFg and MyFg inside fl_cont and restyling the title bar
 * for each. On start it registers a broadcast receiver that closes this screen. It also asks the
 * server for the current version and offers an update link when that differs from the installed
 * one. The video button first checks the user's authorization with the server, and only an
 * authorized reply opens a dialog whose first button picks a local video. That video is then
 * handed to VoiceAc_ by path and title, and Back must be pressed twice within two seconds to exit
 * the process.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.ApkVersionEntity;
import cc.ixladex.a_little_outfit.Entity.BaseResponseEntity;
import cc.ixladex.a_little_outfit.Entity.CondeEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.app.BaseActivity;
import cc.ixladex.a_little_outfit.fragment.BaseFragment;
import cc.ixladex.a_little_outfit.fragment.HomeFg;
import cc.ixladex.a_little_outfit.fragment.MyFg;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;
import cc.ixladex.commonlib.util.Tools;
import cc.ixladex.commonlib.view.ThreeButtonDialog;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.ac_main)
public class MainAc extends BaseActivity implements View.OnClickListener {
    @ViewById
    RadioButton rb_home;
    @ViewById
    RadioButton rb_my;
    @ViewById
    FrameLayout fl_cont;
    @ViewById
    LinearLayout ll_ff;
    @ViewById
    RelativeLayout rl_ff;
    @ViewById
    TextView tv_title;
    @ViewById
    ImageView im_img;
    @ViewById
    LinearLayout rl_ll_ff;
    @ViewById
    EditText ed_title;
    @ViewById
    ImageView iv_video;
    /**
     * The action of the search broadcast that this screen and ProgressPager listen for.
     */
    public static String action = "seek";
    /**
     * The fragment shown now; showFragment hides it when another class is requested.
     */
    private BaseFragment currentFragment;
    private FragmentManager fragmentManager;
    /**
     * Any broadcast with the "seek" action closes this activity; it is registered in initView and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainAc.this.finish();
        }
    };

    @AfterViews
    void initView() {
        rl_ll_ff.setVisibility(View.VISIBLE);
        ll_ff.setBackgroundColor(Color.WHITE);
        rl_ff.setBackgroundColor(Color.WHITE);
        tv_title.setVisibility(View.GONE);
        rl_ll_ff.setOnClickListener(this);
        statusBar(ll_ff);
        init();
        // Must be assigned before showFragment, which uses it to build transactions.
        fragmentManager = getSupportFragmentManager();
        showFragment(HomeFg.class);
        rb_home.setOnClickListener(this);
        rb_my.setOnClickListener(this);
        im_img.setOnClickListener(this);
        iv_video.setOnClickListener(this);
        IntentFilter filter = new IntentFilter(action);
        registerReceiver(broadcastReceiver, filter);
        // The version check runs in the background, and a failure only logs.
        getVersionAPI();
    }

    /**
     * Shows the one fragment of the given class and returns true only when that fragment was
     * already current. It reuses an instance found by its class-name tag or creates one by
     * reflection. Example: with HomeFg current, requesting MyFg hides HomeFg, adds a new MyFg and
     * returns false; requesting HomeFg again finds the hidden instance by tag and only shows it.
     * Any exception, such as a class without an accessible no-arg constructor, is printed and
     * yields false.
     */
    public boolean showFragment(Class<? extends BaseFragment> clazz) {
        try {
            FragmentTransaction t = fragmentManager.beginTransaction();
            // The same class is never hidden, so re-selecting the current tab just shows it again.
            if (currentFragment != null && currentFragment.getClass() != clazz) {
                t.hide(currentFragment);
            }

            BaseFragment f = (BaseFragment) fragmentManager.findFragmentByTag(clazz.getName());
            if (f == null) {
                f = clazz.newInstance();
            }
            if (!f.isAdded()) {
                // The tag is the class name, so findFragmentByTag above finds this instance on
                // later calls instead of creating another.
                t.add(R.id.fl_cont, f, f.getClass().getName());
                t.show(f);
            } else {
                t.show(f);
            }
            boolean wasCurrent = currentFragment == f;
            this.currentFragment = f;
            // commit schedules the transaction rather than running it at once, but currentFragment
            // is already updated so the next call hides the right fragment.
            t.commit();
            return wasCurrent;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rb_home:
                // Home tab: search bar visible and a white title bar.
                rl_ll_ff.setVisibility(View.VISIBLE);
                ll_ff.setBackgroundColor(Color.WHITE);
                rl_ff.setBackgroundColor(Color.WHITE);
                tv_title.setVisibility(View.GONE);
                showFragment(HomeFg.class);
                break;
            case R.id.rb_my:
                // My tab: search bar hidden and a blue title bar reading "我".
                rl_ll_ff.setVisibility(View.GONE);
                tv_title.setVisibility(View.VISIBLE);
                tv_title.setText("我");
                ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
                rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
                showFragment(MyFg.class);
                break;
            // Both the search bar and the image open the search screen.
            case R.id.rl_ll_ff:
            case R.id.im_img:
                startActivity(new Intent(this, SeekAc_.class));
                break;
            case R.id.iv_video:
                authStatus();
                break;
        }
    }


    private void setThreeButtonDialog() {
        ThreeButtonDialog threeButtonDialog = new ThreeButtonDialog(this);
        threeButtonDialog.setFirstButtonText("本地");
        threeButtonDialog.setBtn1Listener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getVideo();
            }
        });
        threeButtonDialog.autoHide();
        threeButtonDialog.show();
    }

    /**
     * Request code that onActivityResult matches to recognise the video picker's result.
     */
    private static final int VIDEO_PICKED_WITH_DATA = 3024;

    /**
     * Picks a local video with the system picker; onActivityResult opens VoiceAc_ with it.
     */
    private void getVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, VIDEO_PICKED_WITH_DATA);
    }

    /**
     * VoiceAc_ reads "url" (the file's path) and "title" (its name without extension) when no
     * VideoEntity is passed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VIDEO_PICKED_WITH_DATA && resultCode == RESULT_OK && data != null) {
            // getPath resolves the picked URI; when it returns null, the URI's own path is used
            // instead.
            String path = getPath(data.getData());
            if (path == null) {
                path = data.getData().getPath();
            }
            String name = new File(path).getName();
            Intent intent = new Intent(this, VoiceAc_.class);
            intent.putExtra("url", path);
            // Cuts at the last dot: "clip.v2.mp4" gives "clip.v2", and a name without a dot is
            // kept whole.
            intent.putExtra("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            startActivity(intent);
        }
    }

    /**
     * Time of the last Back press that showed the exit hint; starting at 0 makes the first press
     * always show the hint.
     */
    long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyBack;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter is passed to the default handling as if it were Delete, with the original
            // event.
            isKeyBack = super.onKeyDown(KeyEvent.KEYCODE_DEL, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a press at 10,000 ms with exitTime 0 shows the hint and records 10,000. A
            // second press at 11,500 ms is within 2,000 ms, so the activity finishes and
            // System.exit ends the process. A press exactly 2,000 ms later also exits, since only
            // a gap over 2,000 shows the hint again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                toast("再按一次退出");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            // Back is consumed here in both branches, so the default Back handling never runs.
            isKeyBack = true;
        } else {
            isKeyBack = super.onKeyDown(keyCode, event);
        }
        return isKeyBack;
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initView.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private String returnEdString() {
        return ed_title.getText().toString().trim();
    }


    private void getVersionAPI() {
        APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        Call<BaseResponseEntity<ApkVersionEntity>> call = apiFactory.version();
        call.enqueue(new Callback<BaseResponseEntity<ApkVersionEntity>>() {
            @Override
            public void onResponse(Call<BaseResponseEntity<ApkVersionEntity>> call, Response<BaseResponseEntity<ApkVersionEntity>> response) {
                Log.e("version", " " + response.body() + "   ");
                // Both the HTTP status and the body's own success flag must hold before data is
                // read.
                if (response.isSuccessful() && response.body().isSuccessful()) {
                    ApkVersionEntity entity = response.body().data;
                    // Any difference between the version strings triggers the prompt, not only a
                    // higher server version: with "1.2" installed, both "1.3" and "1.1" prompt.
                    if (!entity.android_number.equals(Tools.getVersionName(MainAc.this))) {
                        versionDialog(entity.android_url);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponseEntity<ApkVersionEntity>> call, Throwable t) {
                Log.e("no", "normalGet:" + t.getMessage());
            }
        });
    }

    private void versionDialog(final String url) {

        new AlertDialog.Builder(this)
                .setTitle("检测到新版本，是否更新？")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(url);
                        // The URL only has to contain "http" somewhere; otherwise a toast says the
                        // address is invalid and no intent is sent.
                        if (uri.toString().indexOf("http") != -1) {
                            // ACTION_VIEW hands the link to whatever installed app handles it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } else {
                            App.toast("更新地址无效");
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    private void authStatus() {
        APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        // Sends the stored user's id and the device id. getUserEntity() is dereferenced directly, so
        // a logged-in user is required.
        Call<BaseResponseEntity> call = apiFactory.authStatus(App.getUserEntity().id, Tools.getUniqueId(this));
        call.enqueue(new Callback<BaseResponseEntity>() {
            @Override
            public void onResponse(Call<BaseResponseEntity> call, Response<BaseResponseEntity> response) {
                Log.e("ok", " " + response.body() + "   ");
                // A null body or a non-2xx status shows nothing at all.
                if (response.body() != null) {
                    if (response.isSuccessful()) {
                        // Authorization is decided by the body's code alone; anything but 200 only
                        // shows the authorized-users-only toast.
                        if (response.body().code != 200) {
                            App.toast("只有授权用户才可以使用哦");
                        } else {
                            setThreeButtonDialog();
                            // The reply's data is stored in App, in string form, as a
                            // CondeEntity's myCode.
                            CondeEntity condeEntity = new CondeEntity();
                            condeEntity.myCode = response.body().data.toString();
                            App.setCondeEntity(condeEntity);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponseEntity> call, Throwable t) {
                App.toast("网络连接失败");
            }
        });
    }
}
