/*
 * Runs the phone-number sign-in screen. If a user is already stored in App, it jumps straight to
 * the main screen; otherwise it wires up the phone and code fields. Tapping the code label checks
 * the number and requests a code, and an HTTP success starts a 60-second TimeCount that locks that
 * label. Tapping the login label checks both fields and posts them; on success the returned user
 * is stored in App and MainAc_ replaces this screen. Each request shows a progress indicator in
 * onClick, and both of its callbacks hide it.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixladex.a_little_outfit.Entity.BaseResponseEntity;
import cc.ixladex.a_little_outfit.Entity.UserEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.app.BaseActivity;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.ac_login)
public class LoginAc extends BaseActivity implements View.OnClickListener {
    @ViewById
    LinearLayout ll_ff;
    @ViewById
    RelativeLayout rl_ff;
    @ViewById
    TextView tv_title;
    @ViewById
    EditText ed_tell;
    @ViewById
    EditText ed_code;
    @ViewById
    TextView tv_codes;
    @ViewById
    TextView tv_login;
    /**
     * Created only on the not-logged-in path, so it stays null when the activity forwards to
     * MainAc_ at once; onDestroy checks for that.
     */
    private TimeCount time;

    @AfterViews
    void initView() {
        // A stored user means login already happened, so none of the form setup below runs and
        // this screen finishes right after starting MainAc_.
        if (App.getUserEntity() == null) {
            // 60,000 ms in total with a tick every 1,000 ms, so the label counts down from about
            // 59 seconds.
            time = new TimeCount(60000, 1000);
            ll_ff.setBackgroundColor(Color.TRANSPARENT);
            rl_ff.setBackgroundColor(Color.TRANSPARENT);
            tv_title.setVisibility(View.GONE);
            statusBar(ll_ff);
            ed_tell.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Only recolours the label as a hint once 11 characters are typed; it never
                    // disables the click, so onClick repeats the check itself. This counts
                    // untrimmed text, while onClick trims first.
                    if (charSequence.toString().length() == 11) {
                        tv_codes.setTextColor(Color.parseColor("#539DF4"));
                    } else {
                        tv_codes.setTextColor(Color.parseColor("#60000000"));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            ed_code.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // A 4-character code highlights the login label, but onClick does not check
                    // the code's length, only that it is non-empty.
                    if (charSequence.toString().length() == 4) {
                        tv_login.setTextColor(Color.parseColor("#539DF4"));
                    } else {
                        tv_login.setTextColor(Color.parseColor("#60000000"));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            init();
            tv_login.setOnClickListener(this);
            tv_codes.setOnClickListener(this);
        } else {
            startActivity(new Intent(this, MainAc_.class));
            finish();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_codes:
                // Length is taken after trimming, so " 13800000000 " with its spaces still passes
                // as 11 characters.
                if (ed_tell.getText().toString().trim().length() != 11) {
                    Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                } else if (ed_tell.getText().toString().trim().equals("") || ed_tell.getText().toString().trim() == null) {
                    Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // Whichever setConde callback runs hides the progress shown here.
                    progress("加载中");
                    setConde(ed_tell.getText().toString().trim());
                }
                break;
            case R.id.tv_login:
                // Same phone checks as for the code request; the code only has to be non-empty
                // after trimming, and its length is left to the server.
                if (ed_tell.getText().toString().trim().length() != 11) {
                    Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                } else if (ed_tell.getText().toString().trim().equals("") || ed_tell.getText().toString().trim() == null) {
                    App.toast("手机号不能为空");
                } else if (ed_code.getText().toString().trim().equals("") || ed_code.getText().toString().trim() == null) {
                    App.toast("验证码不能为空");
                } else {
                    progress("加载中");
                    setlogin(ed_tell.getText().toString().trim(), ed_code.getText().toString().trim());
                }
                break;
        }
    }

    private void setlogin(String mobile, String code) {
        // A new API proxy is built from the shared Retrofit instance on each call; enqueue runs
        // the request in the background and delivers the callbacks on the main thread.
        APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        Call<BaseResponseEntity<UserEntity>> call = apiFactory.login(mobile, code);
        call.enqueue(new Callback<BaseResponseEntity<UserEntity>>() {
            @Override
            public void onResponse(Call<BaseResponseEntity<UserEntity>> call, Response<BaseResponseEntity<UserEntity>> response) {
                // Hidden first so the spinner from onClick closes on every outcome, including a
                // null body.
                hideProgress();
                Log.e("ok", " " + response.body() + "   ");
                // With a null body nothing is shown. Success needs the HTTP status and the body's
                // own code and user.
                if (response.body() != null) {
                    if (response.isSuccessful() && response.body().isSuccessful()) {
                        startActivity(new Intent(LoginAc.this, MainAc_.class));
                        // The returned user is stored here. Later checks such as App.getUserEntity() in
                        // MainAc rely on it.
                        App.setUser(response.body().data);
                        LoginAc.this.finish();
                    } else {
                        // A body that reports failure supplies the toast text itself through its
                        // message.
                        App.toast(response.body().message);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponseEntity<UserEntity>> call, Throwable t) {
                // Covers transport errors such as no connection or an unparseable reply: the
                // spinner closes and a network-failure toast is shown.
                hideProgress();
                App.toast("网络连接失败");
            }
        });
    }

    private void setConde(String mobile) {
        APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        Call<BaseResponseEntity> call = apiFactory.sendConde(mobile);
        call.enqueue(new Callback<BaseResponseEntity>() {
            @Override
            public void onResponse(Call<BaseResponseEntity> call, Response<BaseResponseEntity> response) {
                hideProgress();
                // Only the HTTP status is checked here; the body's own code is not consulted
                // before the countdown starts.
                if (response.isSuccessful()) {
                    // Starting the timer locks tv_codes through onTick, so another code request
                    // cannot be tapped until onFinish.
                    time.start();
                    Toast.makeText(getApplication(), "验证码已经发送", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplication(), "获取失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponseEntity> call, Throwable t) {
                hideProgress();
                App.toast("网络连接失败");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise keep updating this screen after it is gone.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }

    // Countdown on the code button; it stays unclickable until the timer finishes.
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the original label and re-enables taps once the 60 seconds run out.
            tv_codes.setText("获取验证码");
            tv_codes.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_codes.setClickable(false);
            // Integer division of the remaining milliseconds, so 42,700 ms shows as 42s;
            // clickability is switched off again on every tick.
            tv_codes.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
        }
    }

}
