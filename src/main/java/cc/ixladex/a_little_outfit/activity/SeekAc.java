/*
 * Video search screen. Tapping the card sends the trimmed search text, with the user id and
 * Tools.getUniqueId, to the search endpoint. A reply replaces the contents of mDatas, the list the
 * grid adapter reads, and the grid refreshes. Each cell shows a title and a thumbnail loaded by
 * Universal Image Loader. Tapping a cell opens VoiceAc_ with that VideoEntity passed as a
 * serializable extra.
 */
package cc.ixladex.a_little_outfit.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.BaseResponseEntity;
import cc.ixladex.a_little_outfit.Entity.VideoEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.adapter.CommonAdapter;
import cc.ixladex.a_little_outfit.adapter.ViewHolder;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.app.BaseActivity;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;
import cc.ixladex.commonlib.util.Tools;
import cc.ixladex.commonlib.util.UITools;
import cc.ixladex.commonlib.widget.RoundAngleImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.ac_seek)
public class SeekAc extends BaseActivity {

	@ViewById
	ImageView black;
	@ViewById
	TextView tv_title;
	@ViewById
	RelativeLayout rl_ff;
	@ViewById
	LinearLayout ll_ff, rl_ll_ff;
	@ViewById
	GridView gr_view;
	@ViewById
	CardView cv_seek;
	@ViewById
	EditText ed_titles;
	ImageLoader imageLoader = ImageLoader.getInstance();
	CommonAdapter<VideoEntity> gvadapter;
	/**
	 * The one list the adapter holds. getVideo changes it in place (clear, then addAll) rather
	 * than assigning a new list, so the adapter sees each new result after notifyDataSetChanged.
	 */
	List<VideoEntity> mDatas = new ArrayList<VideoEntity>();

	@AfterViews
	void initView() {
		black.setVisibility(View.VISIBLE);
		finshAc(R.id.black);
		init();
		rl_ll_ff.setVisibility(View.GONE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("搜索视频");
		ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
		rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
		statusBar(ll_ff);
		cv_seek.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The test that matters is the equals check: whitespace-only input trims to "" and
				// gets the prompt toast instead of a request.
				if (ed_titles.getText().toString().trim() != null
						&& !ed_titles.getText().toString().trim().equals("")) {
					// The progress indicator opened here is closed by hideProgress in both
					// onResponse and onFailure.
					progress("加载中...");
					getVideo(ed_titles.getText().toString().trim());
				} else {
					toast("请输入要搜的内容");
				}
			}
		});
		// The adapter is built here, before any search can run, because onResponse calls
		// gvadapter.notifyDataSetChanged.
		setAdapter();
	}

	private void getVideo(String text) {
		APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(
				APIFactory.class);
		Call<BaseResponseEntity<List<VideoEntity>>> call = apiFactory
				.getVideoTible(App.getUserEntity().id, Tools.getUniqueId(this),
						text);
		call.enqueue(new Callback<BaseResponseEntity<List<VideoEntity>>>() {

			@Override
			public void onResponse(
					Call<BaseResponseEntity<List<VideoEntity>>> call,
					Response<BaseResponseEntity<List<VideoEntity>>> response) {
				hideProgress();
				Log.e("ok", " " + response.body() + "   ");

				if (response.body() != null && response.isSuccessful()) {
					// Clearing first makes each search replace the previous results instead of
					// appending. data is expected to be a list; an empty one leaves the grid empty
					// and shows the no-data toast.
					mDatas.clear();
					mDatas.addAll(response.body().data);
					if (mDatas.size() == 0) {
						toast("没有数据");
					}
					gvadapter.notifyDataSetChanged();
				}

			}

			@Override
			public void onFailure(
					Call<BaseResponseEntity<List<VideoEntity>>> call,
					Throwable t) {
				hideProgress();
				App.toast("网络连接失败");
			}
		});
	}

	private void setAdapter() {
		gvadapter = new CommonAdapter<VideoEntity>(this, mDatas,
				R.layout.item_gv_list) {

			@Override
			public void convert(ViewHolder helper, VideoEntity item, int position) {
				helper.setText(R.id.tv_name, item.title);
				RoundAngleImageView imageView = helper.getView(R.id.im_name);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				// Two columns with 30dp of total horizontal spacing. If dip2px(30) gives 90 on a
				// 1080px-wide screen, width is (1080-90)/2 = 495 and height is (int)(495*0.7) =
				// 346.
				int width = (dm.widthPixels - UITools.dip2px(30)) / 2;
				imageView.setLayoutParams(new LinearLayout.LayoutParams(width,
						(int) (width * 0.7)));
				// Each bind builds a fresh options object from imageoption.
				imageLoader.displayImage(item.img_url, imageView, imageoption());

			}
		};
		gr_view.setAdapter(gvadapter);
		gr_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes mDatas directly, which matches the adapter's order. VoiceAc_ is
				// the AndroidAnnotations-generated subclass, which must be started instead of the
				// annotated class.
				Intent intent = new Intent(SeekAc.this, VoiceAc_.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("VideoEntity", mDatas.get(position));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * bg_img is shown while loading, for an empty URL and on failure. Images are cached in memory
	 * and on disk and decoded as RGB_565, which uses 2 bytes per pixel instead of ARGB_8888's 4.
	 */
	public DisplayImageOptions imageoption() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.bg_img)
				.showImageForEmptyUri(R.drawable.bg_img)
				.showImageOnFail(R.drawable.bg_img).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

}
