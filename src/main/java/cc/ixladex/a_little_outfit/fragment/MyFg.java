/*
 * Shows the account screen: it wires each row to one click handler and, on data load, displays the
 * logged-in user's mobile number and requests the device's auth status from the server. Most rows
 * simply start another activity. The equipment and account rows first show a progress dialog
 * through the hosting MainAc, send a Retrofit request, and hide the dialog in each callback before
 * choosing which activity to open. Results are kept on App (code entity, me-info, balance) so that
 * later screens can read them.
 */
package cc.ixladex.a_little_outfit.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.BalanceEntity;
import cc.ixladex.a_little_outfit.Entity.BaseResponseEntity;
import cc.ixladex.a_little_outfit.Entity.CondeEntity;
import cc.ixladex.a_little_outfit.Entity.MeInfoEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.activity.About_;
import cc.ixladex.a_little_outfit.activity.BalanceAc_;
import cc.ixladex.a_little_outfit.activity.EquipmentAc_;
import cc.ixladex.a_little_outfit.activity.InviteCode_;
import cc.ixladex.a_little_outfit.activity.MainAc;
import cc.ixladex.a_little_outfit.activity.MyEquiAc_;
import cc.ixladex.a_little_outfit.activity.SetingAc_;
import cc.ixladex.a_little_outfit.activity.VoiceListAc_;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;
import cc.ixladex.commonlib.util.Tools;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFg extends BaseFragment implements View.OnClickListener {

    /**
     * All views are found in initView and share one listener that dispatches on view id; tv_exit
     * and ll_envelope get the listener but have no case, so their clicks reach default and do
     * nothing.
     */
    LinearLayout ll_about, ll_code, ll_my_equipment, ll_voice_list, ll_setting, ll_envelope, ll_account;
    TextView tv_user_name, tv_exit;
    /**
     * Cast from context in initData, and only when a user is logged in; the progress calls in
     * onClick and the hideProgress calls in the callbacks depend on it being set.
     */
    MainAc mainAc;

    @Override
    public View initView() {

        View view = View.inflate(context, R.layout.fg_my, null);
        ll_about = view.findViewById(R.id.ll_about);
        ll_code = view.findViewById(R.id.ll_code);
        ll_my_equipment = view.findViewById(R.id.ll_my_equipment);
        ll_voice_list = view.findViewById(R.id.ll_voice_list);
        ll_setting = view.findViewById(R.id.ll_setting);
        ll_envelope = view.findViewById(R.id.ll_envelope);
        ll_account = view.findViewById(R.id.ll_account);
        tv_user_name = view.findViewById(R.id.tv_user_name);
        tv_exit = view.findViewById(R.id.tv_exit);
        tv_exit.setOnClickListener(this);
        ll_voice_list.setOnClickListener(this);
        ll_about.setOnClickListener(this);
        ll_code.setOnClickListener(this);
        ll_envelope.setOnClickListener(this);
        ll_my_equipment.setOnClickListener(this);
        ll_account.setOnClickListener(this);
        ll_setting.setOnClickListener(this);
        return view;
    }

    @Override
    public void initData() {
        // Without a user entity, the name, the host cast and the auth request are all skipped,
        // since each needs the user's mobile or id.
        if (App.getUserEntity() != null) {
            tv_user_name.setText(App.getUserEntity().mobile);
            mainAc = (MainAc) context;
            authStatus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_about:
                startActivity(new Intent(context, About_.class));
                break;
            case R.id.ll_code:
                startActivity(new Intent(context, InviteCode_.class));
                break;
            case R.id.ll_my_equipment:
                // The dialog opened here is closed in getMeInfo's onResponse or onFailure,
                // whichever runs; the account row below pairs with balance the same way.
                mainAc.progress("加载中...");
                getMeInfo();
                break;
            case R.id.ll_voice_list:
                startActivity(new Intent(context, VoiceListAc_.class));
                break;
            case R.id.ll_setting:
                startActivity(new Intent(context, SetingAc_.class));
                break;
            case R.id.ll_account:
                mainAc.progress("加载中...");
                balance();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the user id with the device id from Tools.getUniqueId as udid. On HTTP success with
     * code 200, it keeps the string form of data as myCode in a new CondeEntity on App. Other
     * codes and null bodies leave App unchanged, and only a network failure shows a toast.
     */
    private void authStatus() {
        APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        Call<BaseResponseEntity> call = apiFactory.authStatus(App.getUserEntity().id, Tools.getUniqueId(context));
        call.enqueue(new Callback<BaseResponseEntity>() {
            @Override
            public void onResponse(Call<BaseResponseEntity> call, Response<BaseResponseEntity> response) {
                Log.e("ok", " " + response.body() + "   ");
                if (response.body() != null && response.isSuccessful()) {
                    if (response.body().code == 200) {
                        CondeEntity condeEntity = new CondeEntity();
                        condeEntity.myCode = response.body().data.toString();
                        App.setCondeEntity(condeEntity);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponseEntity> call, Throwable t) {
                App.toast("网络连接失败");
            }
        });
    }

    /**
     * A body whose code is not 200 sends the user to EquipmentAc_. Code 200 stores the returned
     * MeInfoEntity on App and opens MyEquiAc_ with the extra code=1. A null body or a failed HTTP
     * status opens nothing.
     */
    private void getMeInfo() {
        APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        Call<BaseResponseEntity<MeInfoEntity>> call = apiFactory.getMeInfo(App.getUserEntity().id);
        call.enqueue(new Callback<BaseResponseEntity<MeInfoEntity>>() {
            @Override
            public void onResponse(Call<BaseResponseEntity<MeInfoEntity>> call, Response<BaseResponseEntity<MeInfoEntity>> response) {
                // Hidden before any body check, so the dialog closes on every response path,
                // including those that open nothing.
                mainAc.hideProgress();
                Log.e("ok", " " + response.body() + "   ");
                if (response.body() != null && response.isSuccessful()) {
                    if (response.body().code != 200) {
                        context.startActivity(new Intent(context, EquipmentAc_.class));
                    } else {
                        App.setMeInfoEntity(response.body().data);
                        Intent intent = new Intent(context, MyEquiAc_.class);
                        intent.putExtra("code", 1);
                        context.startActivity(intent);
                    }
                }

            }

            @Override
            public void onFailure(Call<BaseResponseEntity<MeInfoEntity>> call, Throwable t) {
                App.toast("网络连接失败");
                mainAc.hideProgress();
            }
        });
    }

    /**
     * Opens BalanceAc_ only when both the HTTP status and the body's own isSuccessful() pass,
     * after storing the BalanceEntity on App. Otherwise the message of a present body is toasted,
     * and a null body shows nothing.
     */
    private void balance() {
        APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        Call<BaseResponseEntity<BalanceEntity>> call = apiFactory.balance(App.getUserEntity().id);
        call.enqueue(new Callback<BaseResponseEntity<BalanceEntity>>() {
            @Override
            public void onResponse(Call<BaseResponseEntity<BalanceEntity>> call, Response<BaseResponseEntity<BalanceEntity>> response) {
                // As in getMeInfo, the dialog is hidden first so that the toast and error paths
                // also dismiss it.
                mainAc.hideProgress();
                Log.e("ok", " " + response.body() + "   ");
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    App.setBalanceEntity(response.body().data);
                    context.startActivity(new Intent(context, BalanceAc_.class));
                } else if (response.body() != null) {
                    App.toast(response.body().message);
                }

            }

            @Override
            public void onFailure(Call<BaseResponseEntity<BalanceEntity>> call, Throwable t) {
                App.toast("网络连接失败");
                mainAc.hideProgress();
            }
        });
    }
}
