/*
 * Scans a QR code to bind a device: tapping cv_open launches the zxing CaptureActivity for a
 * result, and onActivityResult passes the scanned text to getMeInfo, which queries the server with
 * the current user's id. On success the returned MeInfoEntity is stored in App and MyEquiAc_ is
 * started with extra code 0; otherwise the server message is toasted. This activity finishes right
 * after the query is enqueued, so the next screen is opened from the callback after this one has
 * closed.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.BaseResponseEntity;
import cc.ixladex.a_little_outfit.Entity.MeInfoEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.app.BaseActivity;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;

import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 设备绑定
 */

@EActivity(R.layout.ac_equipment)
public class EquipmentAc extends BaseActivity {

    @ViewById
    LinearLayout rl_ll_ff;
    @ViewById
    TextView tv_title;
    @ViewById
    LinearLayout ll_ff;
    @ViewById
    RelativeLayout rl_ff;

    @ViewById
    ImageView black;
    @ViewById
    CardView cv_open;

    @AfterViews
    void initView() {
        black.setVisibility(View.VISIBLE);
        finshAc(R.id.black);
        rl_ll_ff.setVisibility(View.GONE);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("设备绑定");
        ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
        rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
        statusBar(ll_ff);
        cv_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //二维码扫描
                Intent openCameraIntent = new Intent(EquipmentAc.this, CaptureActivity.class);
                // Request code 0 is not checked later; onActivityResult reacts to any RESULT_OK.
                startActivityForResult(openCameraIntent, 0);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the scan leaves this screen open and sends nothing.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // The scanner returns its text under the extras key "result"; that string is sent
            // unchanged as the code.
            String result = bundle.getString("result");
            getMeInfo(result);
            // The call is already enqueued, so its callback still runs after this screen closes.
            finish();
        }
    }

    private void getMeInfo(String code){
        APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        // Requires App.getUserEntity() to be set; the user id and the scanned code are the two
        // query arguments.
        Call<BaseResponseEntity<MeInfoEntity>> call = apiFactory.queryByString(App.getUserEntity().id,code);
        call.enqueue(new Callback<BaseResponseEntity<MeInfoEntity>>() {
            @Override
            public void onResponse(Call<BaseResponseEntity<MeInfoEntity>> call, Response<BaseResponseEntity<MeInfoEntity>> response) {
                Log.e("ok"," "+response.body()+"   ");
                // With a null body nothing is shown. The device page opens only when the HTTP
                // status and the body's own code and device report success.
                if (response.body() != null && response.isSuccessful() && response.body().isSuccessful()) {
                    App.setMeInfoEntity(response.body().data);
                    Intent intent =new Intent(EquipmentAc.this,MyEquiAc_.class);
                    intent.putExtra("code",0);
                    startActivity(intent);

                } else if (response.body() != null) {
                    // A body that fails isSuccessful shows the server message, including code 200
                    // with null data.
                    App.toast(response.body().message);
                }

            }

            @Override
            public void onFailure(Call<BaseResponseEntity<MeInfoEntity>> call, Throwable t) {
                // Only transport failures land here; HTTP errors with a null body show nothing at
                // all.
                App.toast("网络连接失败");
            }
        });
    }
}
