/*
 * Lets the logged-in user bind a WeChat account through ShareSDK so that withdrawals can go to it.
 * initView sets up the header and the amount hint, and tapping cv_wxlogin calls authorize.
 * Authorization results arrive in the PlatformActionListener callbacks. A successful user-info
 * result passes the open id and unionid to bindWx, which posts them with the current user's id.
 * When the server answers code 200, the stored authorization is cleared, Withdrawal_ is opened and
 * this screen finishes. UIHandler routes some outcomes to handleMessage as message codes.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.BaseResponseEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.app.BaseActivity;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.ac_winxin_withd)
public class WinxinWithdAc extends BaseActivity implements Handler.Callback, View.OnClickListener, PlatformActionListener {
  /**
   * Message codes sent through UIHandler and matched in handleMessage's switch, so each value must
   * stay distinct.
   */
  private static final int MSG_USERID_FOUND = 1;
  private static final int MSG_LOGIN = 2;
  private static final int MSG_AUTH_CANCEL = 3;
  private static final int MSG_AUTH_ERROR = 4;
  private static final int MSG_AUTH_COMPLETE = 5;
  @ViewById
  ImageView black;
  @ViewById
  LinearLayout ll_ff;
  @ViewById
  TextView tv_title;
  @ViewById
  RelativeLayout rl_ff;
  @ViewById
  LinearLayout rl_ll_ff;
  @ViewById
  CardView cv_wxlogin;
  @ViewById
  EditText ed_money;

  @AfterViews
  void initView() {
    // ShareSDK has to be initialised here, before onClick builds a Wechat platform.
    ShareSDK.initSDK(this);
    init();
    black.setVisibility(View.VISIBLE);
    finshAc(R.id.black);
    rl_ll_ff.setVisibility(View.GONE);
    tv_title.setVisibility(View.VISIBLE);
    tv_title.setText("提现转出");
    ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
    rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
    statusBar(ll_ff);

    // getBalanceEntity may reload the balance from preferences; if nothing was ever saved it stays
    // null and the layout's hint is kept.
    if (App.getBalanceEntity() != null) {
      ed_money.setHint("一共可提现" + App.getBalanceEntity().withdrawals_balance + "元");
    }
    cv_wxlogin.setOnClickListener(this);
  }


  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cv_wxlogin:
        Log.e("fff", "onclick");
        authorize(new Wechat(this));
        break;
      default:
        break;
    }


  }

  /**
   * Has three outcomes: no WeChat client gives a toast, an existing authorization with a user id
   * posts messages and returns, and any other case starts an authorization that reports back
   * through the listener callbacks.
   */
  private void authorize(Platform plat) {
    if (plat.isClientValid()) {
      if (plat.isValid()) {
        String userId = plat.getDb().getUserId();
        // On this early-return path showUser is never called, so onComplete and bindWx are not
        // reached.
        if (!TextUtils.isEmpty(userId)) {
          UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
          login(plat.getName(), userId, null);
          return;
        }
      }
      // The listener must be registered before showUser, because its result arrives only through
      // onComplete, onError or onCancel.
      plat.setPlatformActionListener(this);
      //关闭sso授权
      plat.SSOSetting(true);
      // Passing null asks for the authorizing user's own info, which completes with action
      // ACTION_USER_INFOR.
      plat.showUser(null);
    } else {
      App.toast("需要安装客户端哦~");
    }

  }

  @Override
  public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
    // Only the user-info action starts binding, and other action codes are ignored.
    if (i == Platform.ACTION_USER_INFOR) {
      Log.e("fff", platform.getDb().get("unionid") + "--" + platform.getDb().getUserId() + "---");
      // The progress shown here is hidden in both bindWx callbacks.
      progress("加载中...");
      bindWx(platform.getDb().getUserId(), platform.getDb().get("unionid"), platform);
    }
  }

  public void bindWx(String open_id, String unionid, Platform platform) {
    APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
    Call<BaseResponseEntity> call = apiFactory.bindWx(App.getUserEntity().id, open_id, unionid);
    call.enqueue(new retrofit2.Callback<BaseResponseEntity>() {
      @Override
      public void onResponse(Call<BaseResponseEntity> call, Response<BaseResponseEntity> response) {
        hideProgress();
        Log.e("ok", " " + response.body() + "   ");
        // A null body or a non-2xx status hides the progress but shows no message.
        if (response.body() != null && response.isSuccessful()) {
          if (response.body().code == 200) {
            App.toast("绑定成功！");
            // The stored authorization is removed on both server outcomes, so the next tap runs a
            // fresh authorization and does not take the cached user-id path.
            platform.removeAccount(true);
            // Withdrawal_ is the AndroidAnnotations-generated subclass. Finishing here keeps the
            // back button from returning to the bind screen.
            startActivity(new Intent(WinxinWithdAc.this, Withdrawal_.class));
            finish();
          } else {
            App.toast(response.body().message);
            platform.removeAccount(true);
          }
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
  public void onError(Platform platform, int i, Throwable t) {
    if (i == Platform.ACTION_USER_INFOR) {
      UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
    }
    // The stack trace is printed for every action code, but only a user-info error posts
    // MSG_AUTH_ERROR.
    t.printStackTrace();
  }

  @Override
  public void onCancel(Platform platform, int i) {
    if (i == Platform.ACTION_USER_INFOR) {
      UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
    }
  }

  /**
   * Posts MSG_LOGIN to handleMessage with the platform name as the message object.
   */
  private void login(String plat, String userId, HashMap<String, Object> userInfo) {
    Message msg = new Message();
    msg.what = MSG_LOGIN;
    msg.obj = plat;
    UIHandler.sendMessage(msg, this);
  }

  /**
   * Logs the error and complete codes and returns false, so the message is not reported as
   * consumed.
   */
  @Override
  public boolean handleMessage(Message msg) {

    switch (msg.what) {
      case MSG_AUTH_ERROR: {
        System.out.println("-------MSG_AUTH_ERROR--------");
      }
      break;
      case MSG_AUTH_COMPLETE: {
        System.out.println("--------MSG_AUTH_COMPLETE-------");
      }
      break;
    }

    return false;
  }
}
