/*
 * Shows the device record cached in App, namely its number and alias, and lets the user bind that
 * device to the logged-in user or rename it. initView reads the "code" intent extra to choose
 * between the bind button and the number-and-rename row, then indata fills the fields and wires
 * both buttons. bind and UpdateName send the user id and the cached record id to the server, so
 * both expect App to hold a user and a device record. A successful rename triggers getMeInfo,
 * which replaces App's cached record with the server's copy.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.ac_my_equi)
public class MyEquiAc extends BaseActivity {
	@ViewById
	ImageView black;
	@ViewById
	TextView tv_title, tv_code;
	@ViewById
	RelativeLayout rl_ff;
	@ViewById
	LinearLayout ll_ff, rl_ll_ff,ll_id;
	@ViewById
	TextView tv_code_id,tv_update;
	@ViewById
	EditText ed_code_name;
	/**
	 * Taken from the "code" intent extra. 0 shows the bind button and hides the id row, and any
	 * other value does the reverse; getMeInfo later sets it to 0 or 1, but only initView reads it
	 * for layout.
	 */
	int code = 0;
	@ViewById
    ImageView iv_delete;

	@AfterViews
	void initView() {
		// A missing extra yields 0, so the bind layout is the default.
		code = getIntent().getIntExtra("code", 0);
		if (code == 0) {
			ll_id.setVisibility(View.GONE);
			tv_code.setVisibility(View.VISIBLE);
		} else {
			ll_id.setVisibility(View.VISIBLE);
			tv_code.setVisibility(View.GONE);
		}
		// The label is set in both branches; when code is non-zero the button keeps the text but
		// stays hidden.
		tv_code.setText("确定绑定");
		black.setVisibility(View.VISIBLE);
		finshAc(R.id.black);
		rl_ll_ff.setVisibility(View.GONE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("我的设备");
		ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
		rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
		statusBar(ll_ff);
		indata();
	}

	private void indata() {
		// With no cached record, the number and alias keep their layout text, but both listeners
		// are still attached below.
		if(App.getMeInfoEntity()!=null){
			tv_code_id.setText("设备编号  "+App.getMeInfoEntity().minor_id);
			ed_code_name.setText(App.getMeInfoEntity().ibeacon_alias);
		}
		tv_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDalogBindData();
			}
		});
		tv_update.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UpdateName();
			}
		});
	}
	/**
	 * Only the positive button starts the network bind. The dialog is dismissed right after the
	 * request is enqueued, not when the reply arrives.
	 */
	private void showDalogBindData() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("你只能绑定一个设备，是否确定绑定？？");
		builder.setPositiveButton("马上绑定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bind();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("考虑一下", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create().show();
	}
	/**
	 * Server code 200 means success: it toasts and closes the screen. Any other code shows the
	 * server's message, and a null body or HTTP error status shows nothing.
	 */
	private void bind() {
		APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(
				APIFactory.class);
		Call<BaseResponseEntity> call = apiFactory.bind(App.getUserEntity().id,
				App.getMeInfoEntity().id);
		call.enqueue(new Callback<BaseResponseEntity>() {

			@Override
			public void onResponse(Call<BaseResponseEntity> call,
					Response<BaseResponseEntity> response) {
				Log.e("ok", " " + response.body() + "   ");

				if (response.body() != null && response.isSuccessful()) {
					if (response.body().code != 200) {
						toast(response.body().message);
					} else {
						toast("绑定成功");
						finish();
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
	 * Sends the trimmed text of ed_code_name as the new alias with no emptiness check, so "  "
	 * goes out as "". On code 200 it calls getMeInfo so App's cache picks up the new alias.
	 */
	private void UpdateName() {
		APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(
				APIFactory.class);
		Call<BaseResponseEntity> call = apiFactory.UpadateName(App.getUserEntity().id,
				App.getMeInfoEntity().id,ed_code_name.getText().toString().trim());
		call.enqueue(new Callback<BaseResponseEntity>() {

			@Override
			public void onResponse(Call<BaseResponseEntity> call,
					Response<BaseResponseEntity> response) {
				Log.e("ok", " " + response.body() + "   ");

				if (response.body() != null && response.isSuccessful()) {
					if (response.body().code != 200) {
						toast(response.body().message);
					} else {
						toast("修改成功");
						 getMeInfo();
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
	 * Refetches the user's device record and stores it in App only on code 200. The views on this
	 * screen are not refreshed here; they show the new cache only when indata runs again.
	 */
	private void getMeInfo() {
		APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(
				APIFactory.class);
		Call<BaseResponseEntity<MeInfoEntity>> call = apiFactory
				.getMeInfo(App.getUserEntity().id);
		call.enqueue(new Callback<BaseResponseEntity<MeInfoEntity>>() {

			@Override
			public void onResponse(
					Call<BaseResponseEntity<MeInfoEntity>> call,
					Response<BaseResponseEntity<MeInfoEntity>> response) {
				Log.e("ok", " " + response.body() + "   ");

				if (response.body() != null && response.isSuccessful()) {
					if (response.body().code != 200) {
						// code records whether the server returned a record: 0 for a non-200 code,
						// 1 for success.
						code = 0;
					} else {
						code = 1;
						App.setMeInfoEntity(response.body().data);
					}
				}

			}

			@Override
			public void onFailure(
					Call<BaseResponseEntity<MeInfoEntity>> call, Throwable t) {
				App.toast("网络连接失败");
			}
		});
	}
}
