/*
 * Shows the user's invitation code or lets them bind one. initView styles the header and calls
 * intdata: if App holds a CondeEntity, its myCode is shown with tv_text_date and tv_code is
 * hidden; otherwise tv_code stays visible and opens showDialog. Confirming the dialog sends the
 * trimmed text through setCoden along with the user id and Tools.getUniqueId, and the result is
 * reported as a toast.
 */
package cc.ixladex.a_little_outfit.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import cc.ixladex.commonlib.util.Tools;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.ac_invite_code)
public class InviteCode extends BaseActivity {

    @ViewById
    ImageView black;
    @ViewById
    LinearLayout rl_ll_ff;
    @ViewById
    TextView tv_title;
    @ViewById
    LinearLayout ll_ff;
    @ViewById
    RelativeLayout rl_ff;
    @ViewById
    TextView tv_code;
    @ViewById
    TextView tv_text_code;
    @ViewById
    TextView tv_text_date;

    @AfterViews
    void initView() {
        // Shown by default; intdata hides it again when a code is already stored.
        tv_code.setVisibility(View.VISIBLE);
        black.setVisibility(View.VISIBLE);
        finshAc(R.id.black);
        rl_ll_ff.setVisibility(View.GONE);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("我的邀请码");
        init();
        ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
        rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
        statusBar(ll_ff);
        intdata();
    }

    private void intdata() {
        if (App.getCondeEntity() != null) {
            tv_code.setVisibility(View.GONE);
            tv_text_code.setText(App.getCondeEntity().myCode);
            tv_text_date.setVisibility(View.VISIBLE);
        }
        // The listener is attached even when tv_code is hidden, but a GONE view receives no taps.
        tv_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });


    }

    private void showDialog() {// 邀请码弹窗
        final Dialog dialog = new Dialog(this, R.style.Dialog_item);
        // Touching outside closes the dialog without sending anything, like dialog_no.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog);
        final EditText editText = dialog.findViewById(R.id.ed_my_code);
        Button dialog_no = dialog.findViewById(R.id.dialog_no);
        Button dialog_yes = dialog.findViewById(R.id.dialog_yes);
        dialog_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog closes before the request; an empty entry is still sent as an empty
                // string.
                setCoden(editText.getText().toString().trim());
            }
        });
        dialog.show();
    }

    private void setCoden(String code) {// 绑定邀请码
        APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        // Needs App.getUserEntity() set; the last argument is the constant 2.
        Call<BaseResponseEntity> call = apiFactory.setCode(App.getUserEntity().id, code, Tools.getUniqueId(this), 2);
        call.enqueue(new Callback<BaseResponseEntity>() {
            @Override
            public void onResponse(Call<BaseResponseEntity> call, Response<BaseResponseEntity> response) {
                // hideProgress is called in both callbacks, so every outcome reaches it.
                hideProgress();
                Log.e("ok", " " + response.body() + "   ");
                // A null body or non-2xx HTTP status shows nothing; code is compared directly
                // rather than via isSuccessful, so a 200 with null data still counts as bound.
                if (response.body() != null && response.isSuccessful()) {
                    if (response.body().code == 200) {
                        // On success only a toast appears; intdata is not rerun, so the view stays
                        // as it was.
                        toast("绑定成功");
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
}
