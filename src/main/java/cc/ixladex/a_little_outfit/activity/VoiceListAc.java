/*
 * Lists the .mp4 files found in the a_little_outfit/saveVideo folder on external storage and lets
 * the user select and delete them. The data list is shared by the adapter, setNum, onClick and
 * delete, and each row's selection lives in its MediaItem.isSelect. Pressing tv_code toggles a
 * management mode that shows the bottom menu and lets rows be tapped. Pressing tv_all toggles
 * selection of every row. Pressing tv_delete gathers the selected paths and asks for confirmation;
 * deleting then rescans the folder and rebuilds the list.
 */
package cc.ixladex.a_little_outfit.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.MediaItem;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.adapter.CommonAdapter;
import cc.ixladex.a_little_outfit.adapter.ViewHolder;
import cc.ixladex.a_little_outfit.app.BaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.ac_voice_list)
public class VoiceListAc extends BaseActivity implements View.OnClickListener {
	@ViewById
	ImageView black;
	@ViewById
	TextView tv_title;
	@ViewById
	RelativeLayout rl_ff;
	@ViewById
	LinearLayout ll_ff, rl_ll_ff, ll_meum;
	@ViewById
	ListView lisview;
	@ViewById
	TextView tv_nums, tv_delete, tv_all, tv_code;
	CommonAdapter<MediaItem> adapter;

	@AfterViews
	void initView() {
		// tv_code serves as the toggle that enters and leaves management mode here.
		tv_code.setVisibility(View.VISIBLE);
		tv_code.setText("管理");
		tv_all.setOnClickListener(this);
		tv_code.setOnClickListener(this);
		tv_delete.setOnClickListener(this);
		black.setVisibility(View.VISIBLE);
		finshAc(R.id.black);
		rl_ll_ff.setVisibility(View.GONE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("配音视频列表");
		ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
		rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
		statusBar(ll_ff);
		indata();
		// Scans the folder a second time only to log the count; the rows shown come from the scan
		// in indata.
		Log.e("ss", "" + getVideoItemsFromSD().size());
	}

	private void indata() {
		// data is replaced by a new list on every call, so the adapter is rebuilt here too; an
		// older adapter would still point at the old list.
		data = getVideoItemsFromSD();
		adapter = new CommonAdapter<MediaItem>(this, data,
				R.layout.item_voice_list) {

			@Override
			public void convert(ViewHolder helper, final MediaItem item,
					final int position) {
				ImageView im_select = helper.getView(R.id.im_select);
				RelativeLayout rl_select = helper.getView(R.id.rl_select);
				helper.setText(R.id.tv_name, item.getName());
				helper.setText(R.id.tv_date, item.getData());
				// Both branches call setNum(0), which counts selected items across all of data
				// rather than this row, so every row bind refreshes the footer count.
				if (item.isSelect) {
					im_select.setVisibility(View.VISIBLE);
					setNum(0);
				} else {
					im_select.setVisibility(View.GONE);
					setNum(0);
				}
				rl_select.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// lastSelect is true outside management mode, so taps on the select area
						// do nothing there.
						if (!lastSelect) {
							MediaItem mediaItem = data.get(position);
							if (mediaItem.isSelect) {
								mediaItem.isSelect = false;
							} else {
								mediaItem.isSelect = true;
							}
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		};
		lisview.setAdapter(adapter);

	}

	/**
	 * num is a starting value added to the count of selected items; every shown caller passes 0.
	 * For example, with 3 of 5 items selected the footer reads 3.
	 */
	private void setNum(int num) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isSelect) {
				num++;
			}
		}
		tv_nums.setText("共选" + num + "个文件");
	}

	@Override
	public boolean deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.isFile() && file.exists()) {
			return file.delete();
		}
		return false;
	}

	private List<MediaItem> getVideoItemsFromSD() {
		List<MediaItem> videoItemList = new ArrayList<MediaItem>();

		String filePath = Environment.getExternalStorageDirectory().toString()
				+ File.separator + "/a_little_outfit/saveVideo";
		File fileAll = new File(filePath);
		// listFiles returns null when the folder is missing or unreadable, which leaves the list
		// empty.
		File[] files = fileAll.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (checkIsVideoFile(file.getPath())) {
					MediaItem mediaItem = new MediaItem();
					// The timestamp is the file's lastModified formatted in the device's default
					// time zone.
					mediaItem.setData(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new Date(file.lastModified())));
					mediaItem.setName(file.getName());
					mediaItem.setPath(file.getPath());
					videoItemList.add(mediaItem);
				}
			}
		}
		return videoItemList;
	}

	@SuppressLint("DefaultLocale")
	private boolean checkIsVideoFile(String fName) {
		boolean isVideoFile = false;
		// 获取扩展名
		String fileEnd = fName.substring(fName.lastIndexOf(".") + 1,
				fName.length()).toLowerCase();
		if (fileEnd.equals("mp4")) {
			isVideoFile = true;
		} else {
			isVideoFile = false;
		}
		return isVideoFile;
	}

	/**
	 * isAllSelect tracks the tv_all toggle. isGlSelect and lastSelect start true and are always
	 * changed together, so they always hold the same value; true means management mode is off.
	 */
	boolean isAllSelect, isShowSelect;
	int isSelects = 1;
	boolean isGlSelect = true;
	private boolean lastSelect = true;
	List<MediaItem> data = new ArrayList<MediaItem>();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_code:
			// Entering management mode shows the ll_meum menu and unlocks row taps; leaving hides
			// the menu and locks them again.
			if (isGlSelect) {
				lastSelect = false;
				isGlSelect = false;
				ll_meum.setVisibility(View.VISIBLE);
				isShowSelect = true;
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				isGlSelect = true;
				lastSelect = true;
				ll_meum.setVisibility(View.GONE);
				isShowSelect = false;
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			break;
		case R.id.tv_all:
			// isAllSelect is not reset when rows are toggled one by one, so after some manual
			// changes the next tap may clear every row instead of selecting them.
			if (isAllSelect) {
				isAllSelect = false;
				for (int i = 0; i < data.size(); i++) {
					data.get(i).isSelect = false;
				}
				adapter.notifyDataSetChanged();
				// The count is written directly here; the refresh triggered by
				// notifyDataSetChanged also recomputes it through setNum.
				tv_nums.setText("共选0个文件");
			} else {
				isAllSelect = true;
				for (int i = 0; i < data.size(); i++) {
					data.get(i).isSelect = true;
				}
				adapter.notifyDataSetChanged();
				tv_nums.setText("共选" + data.size() + "个文件");
			}
			break;
		case R.id.tv_delete:
			List<String> deletePath = new ArrayList<String>();
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).isSelect) {
					deletePath.add(data.get(i).getPath());
				}
			}
			if (deletePath.size() == 0) {
				toast("选择好删除的视频");
			} else {
				// The count is passed as text for the confirmation message.
				showDalogDeleteData(deletePath, String.valueOf(deletePath.size()));
			}
			break;
		}

	}

	/**
	 * Results of deleteFile are ignored. The rescan afterwards rebuilds the list from what is
	 * actually on disk, and the selected count is taken again from it.
	 */
	private void delete(List<String> deletePath) {
		for (int i = 0; i < deletePath.size(); i++) {
			deleteFile(deletePath.get(i));
		}
		indata();
		setNum(0);

	}

	private void showDalogDeleteData(final List<String> deletePath,
			String count) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定删除" + count + "个视频？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs the deletion only after confirmation; the dialog closes on its own when a
				// button is pressed.
				delete(deletePath);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create().show();
	}

}
