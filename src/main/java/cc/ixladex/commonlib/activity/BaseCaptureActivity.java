/*
 * Base activity that gets one photo from the gallery, the camera or a crop step and hands its file
 * path to the subclass through onPhotoTaked. pickPhoto, takePhoto and cropImage each launch an
 * external activity under its own request code. onActivityResult then turns the returned image
 * into a file: a real path, a copy into the cache file, an upright re-save of a rotated shot, or
 * the crop output. CapturePhotoFile is the state these steps share, so cropImage works on
 * whichever image was resolved last. The class also offers a progress dialog, which needs init()
 * first, and a status bar spacer.
 */
package cc.ixladex.commonlib.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cc.ixladex.commonlib.application.BaseApplication;
import cc.ixladex.commonlib.util.Bimp;
import cc.ixladex.commonlib.util.ImageCompress;
import cc.ixladex.commonlib.util.ImageTool;
import cc.ixladex.commonlib.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public abstract class BaseCaptureActivity extends FragmentActivity {

	/**
	 * Receives the final image path, possibly from a Handler callback after an asynchronous copy
	 * rather than directly within onActivityResult.
	 */
	protected abstract void onPhotoTaked(String path);

	private String TAG = "BaseAbActivity";
	protected File CapturePhotoFile;//拍照或者在图库中选择的照片存储的的文件对象
	protected File CropPhotoFile;//裁剪后照片存储的的文件对象
	protected File PHOTO_DIR = null;// 拍照存放在SD卡的文件夹的路径
	/**
	 * Distinct request codes let onActivityResult tell the three returns apart.
	 */
	protected static final int PHOTO_PICKED_WITH_DATA = 3021;// 相册选择的照片request码
	protected static final int PHOTO_CROP = 3022;// 裁剪的request码
	protected static final int CAMERA_WITH_DATA = 3023;// 拍照的request码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Temporary files all go into the app's external cache dir, including the fixed capture
		// file that camera shots and copied picks reuse.
		PHOTO_DIR = getExternalCacheDir();
		CapturePhotoFile = new File(PHOTO_DIR, "tmp_capture.jpg");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void pickPhoto() {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
					(Uri) null);
			intent.setType("image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			((BaseApplication) getApplication())
					.toast("没有找到照片");
		}
	}

	/**
	 * 拍照获取相片
	 *
	 */
	protected void takePhoto() {
		try {
			// Launch camera to take photo, into the working file and never over a picked photo
			CapturePhotoFile = new File(PHOTO_DIR, "tmp_capture.jpg");
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE, (Uri) null);
			// The camera writes into this file, so the CAMERA_WITH_DATA case reads
			// CapturePhotoFile rather than the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(CapturePhotoFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (Exception e) {
			((BaseApplication) getApplication())
					.toast("未找到系统相机程序");
		}
	}




	/**
	 * 当拍完照或者在图库中选择照片后会执行该方法，把得到的照片路径交给onPhotoTaked
	 *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent mIntent) {
		super.onActivityResult(requestCode, resultCode, mIntent);
		// Cancelled or failed returns are ignored, so onPhotoTaked is not called and the shared
		// files keep their previous values.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case PHOTO_PICKED_WITH_DATA:
					Uri uri = mIntent.getData();

					// A null or empty path means the picked image has no readable file path. Its
					// content is then copied into the capture file and delivered when the copy's
					// handler fires, and the break stops the rest of the case from also running.
					String photo = getPath(uri);
					if (photo == null || photo.length() == 0) {
						Log.i(TAG, "图片不在存储卡中！！！！》》》》》》》》》》》》》》");
						CapturePhotoFile = new File(PHOTO_DIR, "tmp_capture.jpg");
						ImageTool.saveToFile(this, uri, CapturePhotoFile, new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								if (CapturePhotoFile.exists()) {
									String path = CapturePhotoFile.getAbsolutePath();
									Log.i("i", "选择图片的路径1 = " + path);

									onPhotoTaked(path);

								}
								return true;
							}
						}));
						break;
					} else {
						// A real path is used in place, so the gallery's own file is what gets
						// delivered and what a later cropImage reads.
						CapturePhotoFile = new File(photo);
					}

					if (!CapturePhotoFile.exists() || CapturePhotoFile == null) {
						break;
					}
					if (CapturePhotoFile != null && CapturePhotoFile.exists()) {
						String path = CapturePhotoFile.getAbsolutePath();
						Log.i("i", "选择图片的路径2 = " + path);
						onPhotoTaked(path);
					}
					break;
				// CropPhotoFile is the UUID-named target chosen in cropImage; if the crop app
				// wrote nothing there, no path is delivered.
				case PHOTO_CROP://裁剪返回
					if (CropPhotoFile != null && CropPhotoFile.exists()) {
						String path = CropPhotoFile.getAbsolutePath();
						Log.i("i", "裁剪后得到的图片的路径是 = " + path);
						onPhotoTaked(path);
					}
					break;
				case CAMERA_WITH_DATA:
					Log.e("camera", "eee" + CapturePhotoFile.getAbsolutePath());
					if (CapturePhotoFile != null && CapturePhotoFile.exists()) {
						String path = CapturePhotoFile.getAbsolutePath();
						Log.i("i", "拍照得到的路径 = " + path);
						/**照片带有旋转角度时先转正再保存，保存失败则用原图*/
						if (ImageCompress.getBitmapDegree(path)!=0) {
							// For a file tagged 90 degrees, the decoded bitmap is turned by 90 and
							// written back over the same tmp_capture.jpg. The delivered path then
							// equals the capture path but holds the upright image, and the break
							// skips the second delivery below.
							Bitmap bm = ImageCompress.rotateBitmapByDegree(Bimp.getimage(path,1), ImageCompress.getBitmapDegree(path));
							File imagePath = new File(PHOTO_DIR, "tmp_capture.jpg");
							try {
								File file = Bimp.saveFile(bm,imagePath.getPath());
								onPhotoTaked(file.getPath());
								break;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						onPhotoTaked(path);
					}
					break;
			}
		}
	}
	public String getPath(Uri uri) {
		String pub = null;

		if (uri.getAuthority() != null && uri.getAuthority().length() != 0) {

			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			// No cursor, no row or no data column leaves null, and the caller copies the content.
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				pub = column_index < 0 ? null : cursor.getString(column_index);
			}
		}

		return pub;
	}

	/***
	 * 裁切图片
	 *
	 */
	public void cropImage() {
		Log.i(TAG, ">>>>>>>>>>>>>\n裁剪图片\n>>>>>>>>>>>>>>>>");
		try {
			// Needs an app that handles this generic crop action; if launching throws, the
			// uncropped capture file is delivered directly instead.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(CapturePhotoFile), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("return-data", false);
			// A fresh UUID name for each crop keeps the output apart from earlier crops and from
			// the capture file being read.
			CropPhotoFile = new File(PHOTO_DIR, UUID.randomUUID() + ".jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(CropPhotoFile));
			startActivityForResult(intent, PHOTO_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			if (CapturePhotoFile.exists()) {
				String path = CapturePhotoFile.getAbsolutePath();
				Log.i("i", "获取的图片的路径是 = " + path);
				onPhotoTaked(path);
			}
		}
	}

	/**
	 * Null until init() runs; progress, hideProgress and isProgressShow all dereference it, so
	 * subclasses must call init() before using them.
	 */
	ProgressDialog progressDialog;

	public void init() {
		progressDialog = new ProgressDialog(this);
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status_bar_height dimension by name; if the resource is missing,
		// the id is 0 and the returned height stays 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * On API 19 and above, the spacer is sized to the status bar height and the bar is made
	 * translucent, so the layout draws beneath it with the spacer in its place. Older versions
	 * hide the spacer, and a null layout changes nothing.
	 */
	protected void statusBar(LinearLayout ll){
		if(ll!=null){
			if(Build.VERSION.SDK_INT>=19){
				ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight()));
				ll.setVisibility(View.VISIBLE);
				Window window = getWindow();
				window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}else{
				ll.setVisibility(View.GONE);
			}
		}
	}

	public void progress(String message) {
		progressDialog.show(message);
	}

	/**
	 * Posts to the UI thread so that worker threads can show the dialog.
	 */
	public void postProgress(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress(message);
			}
		});
	}

	public void hideProgress() {
		progressDialog.hide();
	}

	public boolean isProgressShow() {
		return progressDialog.isShow();
	}

	@Override
	public void finish() {
		super.finish();
	}
}
