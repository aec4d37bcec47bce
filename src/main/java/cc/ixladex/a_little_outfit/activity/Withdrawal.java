/*
 * Withdrawal screen where the user enters an amount and picks a method by tapping ll_wx or ll_qy,
 * which toggle their check marks. Tapping cv_withdraw_money checks that the amount is not blank,
 * shows progress and calls wxStatus to ask the server whether WeChat is bound. Code 200 leads to
 * wechatWithdrawals with the trimmed amount. Any other code opens WinxinWithdAc_, which starts a
 * new Withdrawal_ after a successful bind. Both requests use the user id from App.getUserEntity.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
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

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.ac_withdrawal)
public class Withdrawal extends BaseActivity implements View.OnClickListener {
  @ViewById
  ImageView black;
  @ViewById
  TextView tv_title;
  @ViewById
  LinearLayout ll_ff;
  @ViewById
  CardView cv_withdraw_money;
  @ViewById
  RelativeLayout rl_ff;
  @ViewById
  LinearLayout rl_ll_ff;
  @ViewById
  ImageView im_wx_select;
  @ViewById
  EditText ed_money;
  @ViewById
  ImageView im_qy_select;
  @ViewById
  LinearLayout ll_wx;
  @ViewById
  LinearLayout ll_qy;

  @AfterViews
  void initView() {
    black.setVisibility(View.VISIBLE);
    finshAc(R.id.black);
    init();
    // The WeChat check mark starts visible, so WeChat appears selected by default.
    im_wx_select.setVisibility(View.VISIBLE);
    rl_ll_ff.setVisibility(View.GONE);
    ll_wx.setOnClickListener(this);
    ll_qy.setOnClickListener(this);
    tv_title.setVisibility(View.VISIBLE);
    tv_title.setText("提现转出");
    ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
    rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
    statusBar(ll_ff);
    // Uses the same cached-balance hint as the binding screen, and it is left unchanged when no
    // balance was ever saved.
    if (App.getBalanceEntity() != null) {
      ed_money.setHint("一共可提现" + App.getBalanceEntity().withdrawals_balance + "元");
    }
    cv_withdraw_money.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Whitespace-only input such as "  " trims to "" and is rejected. Any other text, for
        // example "12.5", goes on to the status check.
        if (ed_money.getText().toString().trim().equals("") || ed_money.getText().toString().trim() == null) {
          toast("提现金额不能为空");
        } else {
          progress("加载中...");
          wxStatus();
        }
      }
    });
  }
  /**
   * Runs first on every withdraw tap. Its response decides between withdrawing and opening the
   * binding screen.
   */
  private void wxStatus() {
    APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
    Call<BaseResponseEntity> call = apiFactory.wxStatus(App.getUserEntity().id);
    call.enqueue(new retrofit2.Callback<BaseResponseEntity>() {
      @Override
      public void onResponse(Call<BaseResponseEntity> call, Response<BaseResponseEntity> response) {
        hideProgress();
        Log.e("ok", " " + response.body() + "   ");
        if (response.body() != null && response.isSuccessful()) {
          // Code 200 means WeChat is already bound. Every other code, including errors, is treated
          // as unbound.
          if (response.body().code == 200) {//提现
            // The amount is read again at response time, so any edit made while the status request
            // was running is what gets sent.
            wechatWithdrawals(ed_money.getText().toString().trim());
          } else {//绑定
            // This screen stays on the back stack under the binding screen.
            startActivity(new Intent(Withdrawal.this, WinxinWithdAc_.class));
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

  /**
   * Posts the user id and the amount string as given. The string is not parsed on the client.
   */
  public void wechatWithdrawals(String money) {
    APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
    Call<BaseResponseEntity> call = apiFactory.wechatWithdrawals(App.getUserEntity().id, money);
    call.enqueue(new retrofit2.Callback<BaseResponseEntity>() {
      @Override
      public void onResponse(Call<BaseResponseEntity> call, Response<BaseResponseEntity> response) {
        hideProgress();
        Log.e("ok", " " + response.body() + "   ");
        // A null body or a non-2xx status shows no message.
        if (response.body() != null && response.isSuccessful()) {
          // On either result the amount field keeps its text.
          if (response.body().code == 200) {
            toast("操作成功");
          } else {
            toast(response.body().message);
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
  private void setEnabledFlase() {
    im_wx_select.setEnabled(true);
    im_qy_select.setEnabled(false);

  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.ll_wx:
        im_wx_select.setVisibility(View.VISIBLE);
        im_qy_select.setVisibility(View.GONE);
        break;
      case R.id.ll_qy:
        im_wx_select.setVisibility(View.GONE);
        im_qy_select.setVisibility(View.VISIBLE);
        break;
      default:
        break;
    }

  }
}
