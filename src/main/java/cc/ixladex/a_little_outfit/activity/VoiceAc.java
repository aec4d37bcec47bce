/*
 * Lets the user record a voice track over a video and save the mixed result: the source plays in a
 * VideoView, the microphone records for the video's length while a ring counts seconds, and ffmpeg
 * then mixes the recording into the video's own audio. Control runs from the tv_ly tap through
 * getAudio and showDialog. A background countdown then posts message 1, whose handler stops
 * recording and calls setVideoSynthetic, setDownload and combineVideo. Each ffmpeg success in
 * execFFmpegBinary may chain a further command by type, to burn in a watermark or to remix after a
 * volume change. The string path fields carry state between these steps, and endOutPath holds the
 * result that is previewed, saved or deleted.
 */
package cc.ixladex.a_little_outfit.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cc.ixladex.a_little_outfit.Entity.VideoEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.app.BaseActivity;
import cc.ixladex.a_little_outfit.view.RundProgress;
import cc.ixladex.commonlib.http.download.DownloadManager;
import cc.ixladex.commonlib.http.download.DownloadTask;
import cc.ixladex.commonlib.http.download.DownloadTaskListener;
import cc.ixladex.commonlib.util.FileUtils;
import cc.ixladex.commonlib.util.Tools;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 创建配音
 */

@EActivity(R.layout.ac_voice)
public class VoiceAc extends BaseActivity implements DownloadTaskListener, View.OnClickListener {
    private static final String SDCARD_PATH = "/storage/emulated/0";
    @ViewById
    RelativeLayout rl_audio;
    @ViewById
    TextView tv_dis, tv_replay, tv_loding;
    @ViewById
    ImageView iv_delete, iv_audition, black;
    @ViewById
    TextView tv_ok, tv_video_title, tv_video_content;
    @ViewById
    EditText et_watermark;
    MediaController mMediaController;
    @ViewById
    LinearLayout ll_dialog, rl_ll_ff, ll_ff;
    @ViewById
    LinearLayout ll_loading, ll_seek, ll_input;
    @ViewById
    VideoView surface_view;
    Dialog dialog;
    @ViewById
    TextView tv_ly, tv_title, tv_wc;
    @ViewById
    Button bt_start, bt_end, btn_voice;
    @ViewById
    ImageButton ib_watermark;
    @ViewById
    SeekBar seek_merge_audio, seek_sing_audio;
    @ViewById
    RelativeLayout rl_ff;
    /**
     * Ring view inside the recording dialog. showDialog finds it in the dialog's own layout, so it
     * stays null until the first countdown starts.
     */
    RundProgress rp_progress;
    /**
     * Source video address and its title. At save time the title gets a millisecond count
     * appended.
     */
    String url = "", title;
    VideoEntity videoEntity;
    ProgressDialog progressDialog;
    SimpleDateFormat dateFormat = null;         // 时间格式初始化
    Date startDate = null;                      // 日期
    FFmpeg ffmpeg;
    /**
     * Working file paths shared across steps. videoPath is the source (downloaded file or raw
     * url), and the Son paths are volume-adjusted copies. outVideoPath is the mix,
     * outVideoWaterMarkPath the watermarked copy, and endOutPath the result last previewed.
     */
    String videoPath = "", videoSonPath = "", audioPath = "", audioSonPath = "", outVideoPath = "", outVideoWaterMarkPath = "", endOutPath = "";
    private MediaMuxer mediaMuxer;
    private MediaExtractor mediaExtractor;
    DownloadManager downloadManager;
    int errorTime = 0;

    /**
     * Runs once the annotated views are bound. It wires the clicks to onClick, picks the source
     * video from the intent extras and loads ffmpeg.
     */
    @AfterViews
    void initView() {
        // startDate is set only here, so the yyyyMMddHHmmss stamp built from it in onClick is the
        // same for the whole activity. Download ids and output names that use it therefore match
        // across calls.
        startDate = new Date();
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        downloadManager = DownloadManager.getInstance();

        bt_start.setOnClickListener(this);
        bt_end.setOnClickListener(this);
        tv_ly.setOnClickListener(this);
        rl_audio.setOnClickListener(this);
        iv_audition.setOnClickListener(this);
        iv_delete.setOnClickListener(this);
        ib_watermark.setOnClickListener(this);
        ll_dialog.setOnClickListener(this);
        tv_dis.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        ll_input.setOnClickListener(this);
        tv_wc.setOnClickListener(this);

        // One dialog serves all ffmpeg work and the final copy; tv_wc swaps its message before
        // showing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在处理视频...");

        black.setVisibility(View.VISIBLE);
        finshAc(R.id.black);
        rl_ll_ff.setVisibility(View.GONE);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("配音");
        ll_ff.setBackgroundColor(Color.parseColor("#539DF4"));
        rl_ff.setBackgroundColor(Color.parseColor("#539DF4"));
        statusBar(ll_ff);
        surface_view.setZOrderMediaOverlay(true);

        btn_voice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btn_voice.setVisibility(View.GONE);

            }
        });

        // A serialized VideoEntity takes precedence. Otherwise plain url and title extras are
        // used, and setDownload later mixes straight from the url because videoEntity is null.
        videoEntity = (VideoEntity) getIntent().getExtras().getSerializable("VideoEntity");
        if (videoEntity != null) {
            url = videoEntity.video_url;
            setPlay(url, videoEntity.title, videoEntity.introduce);
            title = videoEntity.title;
        } else {
            url = getIntent().getExtras().getString("url");
            String title = getIntent().getExtras().getString("title");
            setPlay(url, title, "");
            this.title = title;
        }


        // The ffmpeg binary is loaded at start so later execute calls can run. If loading fails,
        // loadFFMpegBinary shows a dialog that closes the activity.
        ffmpeg = FFmpeg.getInstance(getApplicationContext());
        loadFFMpegBinary();

        seek_merge_audio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Any earlier volume-adjusted copy is deleted, so each slider release writes a
                // fresh file at this fixed path.
                videoSonPath = "storage/emulated/0/a_little_outfit/out/videoSon.mp4";
                File file = new File(videoSonPath);
                file.delete();
                progressDialog.show();
                // The slider value is scaled by 2.5 and truncated, so progress 40 gives -vol +100
                // for the source video's audio.
                String[] cmd = {"-i", videoPath, "-vol", "+" + (int) (seekBar.getProgress() * 2.5), videoSonPath};
                // Type 2 marks the video copy as done and then remixes it with the recording;
                // onSuccess does not read the outPath argument for this type.
                execFFmpegBinary(cmd, outVideoPath, 2);
            }
        });

        seek_sing_audio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                audioSonPath = "storage/emulated/0/a_little_outfit/out/audioSon.aac";
                File file = new File(audioSonPath);
                file.delete();
                progressDialog.show();
                // Same scaling for the recording, without a plus sign: progress 10 gives -vol 25.
                String[] cmd = {"-i", audioPath, "-vol", "" + (int) (seekBar.getProgress() * 2.5), audioSonPath};
                // Type 3 marks the recording copy as done and remixes with it.
                execFFmpegBinary(cmd, outVideoPath, 3);
            }
        });
    }

    // 设置视频
    private void setPlay(String url, String title, String content) {
        tv_video_title.setText(title);
        tv_video_content.setText(content);
        // Stops any playback already on this view before a new source is set.
        if (null != surface_view) {
            surface_view.stopPlayback();
        }
        // Each call installs a new MediaController for the standard play and seek controls.
        surface_view.setMediaController(new MediaController(this));
        surface_view.setOnCompletionListener(new MyPlayerOnCompletionListener());
        surface_view.setVideoURI(Uri.parse(url));
        surface_view.requestFocus();
        // Playback starts only once the source is prepared, which is also when the loading overlay
        // is hidden. The rl_audio click checks that overlay and refuses to show the recording
        // control before then.
        surface_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                ll_loading.setVisibility(View.GONE);
                surface_view.start();
            }
        });
    }

    // 播放完成
    class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
        /**
         * At the end of playback a replay button appears; tapping it restarts from the beginning
         * through setStartPlay.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            tv_replay.setVisibility(View.VISIBLE);
            tv_replay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setStartPlay();
                }
            });
        }

    }

    /**
     * Shows the recording dialog, which cannot be closed by touching outside it, and starts the
     * countdown that later ends the recording.
     */
    private void showDialog() {
        dialog = new Dialog(this, R.style.Dialog_item);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_audio);
        rp_progress = dialog.findViewById(R.id.rp_progress);
        rp_progress.setProgress(0);
        // getDuration is in milliseconds and the product is truncated, so a 12,500 ms video gives
        // a 12-second countdown. The duration field is read by runnable.
        duration = (int) (surface_view.getDuration() * 0.001);
        rp_progress.setProgressMax(duration);// 设置圆环的最大数值
        // The countdown runs on its own thread because it sleeps once per second.
        new Thread(runnable).start();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Single dispatcher for the views registered in initView; btn_voice and tv_replay have
        // their own listeners.
        switch (v.getId()) {
            case R.id.iv_delete:

                showDalogDeleteData();

                break;
            case R.id.ib_watermark:
                ll_dialog.setVisibility(View.VISIBLE);

                break;
            case R.id.tv_ly:
                // The stamp replaces the name when the entity has an empty title, for both the
                // local file name and the download id.
                time = dateFormat.format(startDate);
                if (videoEntity != null) {
                    String path = "";
                    // Local file path as the download task writes it: the title with slashes
                    // replaced, plus .mp4.
                    if(videoEntity.title.equals("")){
                        path = "storage/emulated/0/a_little_outfit/download/" + time + ".mp4";
                    }else{
                        path = "storage/emulated/0/a_little_outfit/download/" + toFileName(videoEntity.title) + ".mp4";
                    }
                    // Recording starts only from a local copy. Even with the file present, a known
                    // task whose completedSize is below totalSize is resumed instead.
                    if (fileIsExists(path)) {
                        DownloadTask task = null;
                        if (videoEntity != null) {
                            if(videoEntity.title.equals("")){
                                task = downloadManager.getDownloadTask(time);
                            }else{
                                task = downloadManager.getDownloadTask(videoEntity.title);
                            }
                        }
                        if (task != null) {
                            if (task.totalSize > task.completedSize) {//下载未完成
                                toast("视频正在缓存,请稍等...");
                                String title = "";
                                if (videoEntity != null) {
                                    if(videoEntity.title.equals("")){
                                        title = time;
                                    }else{
                                        title = videoEntity.title;
                                    }

                                }
                                // Re-queues the download under the same id used for the lookup
                                // above. The download callbacks start nothing further, so once it
                                // finishes the user taps again.
                                download(title, videoEntity.video_url);
                            } else {
                                // Order matters: the video restarts from zero, recording begins,
                                // and the countdown dialog lasts the video's length, so the voice
                                // lines up with playback.
                                setStartPlay();
                                getAudio();
                                showDialog();
                            }
                        } else {

                            setStartPlay();
                            getAudio();
                            showDialog();
                        }
                    } else {
                        String title = "";
                        toast("视频正在缓存,请稍等...");
                        if (videoEntity != null) {
                            if(videoEntity.title.equals("")){
                                title = time;
                            }else{
                                title = videoEntity.title;
                            }
                        }
                        download(title, videoEntity.video_url);

                    }
                } else {

                    // With only a url there is nothing to download, so recording starts at once.
                    setStartPlay();
                    getAudio();
                    showDialog();
                }

                break;
            case R.id.tv_wc:
                // Saved videos go to a separate folder, so they outlive the deletion of the out
                // folder after saving.
                String path = "storage/emulated/0/a_little_outfit/saveVideo";
                File parent = new File(path);
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                // The title field itself is changed, with the current millisecond count appended:
                // a title "Demo" becomes "Demo" followed by that count. A blank title gets a fixed
                // prefix instead, and a second save appends another count.
                if (title == null || title.trim().equals("")) {
                    title = "合成视频" + System.currentTimeMillis();
                } else {
                    title = title + System.currentTimeMillis();
                }
                final File videoFile = new File(parent.getPath() + "/" + toFileName(title) + ".mp4");
                progressDialog.setMessage("正在保存视频...");
                progressDialog.show();
                new Thread(new Runnable() {
                    public void run() {
                        // The copy runs off the UI thread. fileHandler then dismisses the dialog
                        // on the main thread, and what 1 marks the copy as done.
                        FileUtils.copyfile(new File(endOutPath), videoFile);
                        Message msg = new Message();
                        msg.obj = videoFile;
                        msg.what = 1;
                        fileHandler.sendMessage(msg);
                    }
                }).start();
                break;
            case R.id.iv_audition:
                //视频试听
                Uri bendiUrl = Uri.parse(endOutPath);
                surface_view.setVideoURI(bendiUrl);
                setStartPlay();
                break;
            case R.id.rl_audio:
                // The recording control appears only after the source has prepared, since
                // ll_loading is hidden in onPrepared.
                if (ll_loading.getVisibility() == View.VISIBLE) {
                    toast("玩命加载中请稍等...");
                } else {
                    rl_audio.setVisibility(View.GONE);
                    tv_ly.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.bt_start:               // 开始录音
                // Starts a fresh recording and clears earlier ones. No countdown dialog opens, so
                // no message 1 follows from this tap.
                getAudio();
                break;
            case R.id.ll_dialog:
                // Tapping the overlay outside the input closes the watermark panel and hides the
                // keyboard.
                ll_dialog.setVisibility(View.INVISIBLE);
                //隐藏软键盘
                InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm1.hideSoftInputFromWindow(et_watermark.getWindowToken(), 0);
                break;
            case R.id.ll_input:
                // Focuses the watermark field and forces the keyboard up.
                et_watermark.setFocusable(true);
                et_watermark.requestFocus();
                InputMethodManager imm4 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm4.showSoftInput(et_watermark, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.tv_dis:
                ll_dialog.setVisibility(View.INVISIBLE);
                //隐藏软键盘
                InputMethodManager imm2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm2.hideSoftInputFromWindow(et_watermark.getWindowToken(), 0);
                break;
            case R.id.tv_ok:
                ll_dialog.setVisibility(View.INVISIBLE);
                //隐藏软键盘
                InputMethodManager imm3 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm3.hideSoftInputFromWindow(et_watermark.getWindowToken(), 0);
                // Only non-blank text is burned in, and the previous watermarked file is removed
                // first.
                if (!et_watermark.getText().toString().trim().equals("")) {
                    outVideoWaterMarkPath = "storage/emulated/0/a_little_outfit/out/water.mp4";
                    File file = new File(outVideoWaterMarkPath);
                    file.delete();
                    // The capture and the ffmpeg start are posted to run on the UI thread after
                    // this click handler returns.
                    et_watermark.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();
                            // Renders the EditText as it looks on screen into out/png.png at 40%
                            // size.
                            String pngPath = saveBitmap(et_watermark, "png");
                            // overlay=main_w-overlay_w-10:main_h-overlay_h-10 places the image 10
                            // pixels in from the right and bottom edges of the mixed video.
                            String[] cmd = {"-i", outVideoPath, "-vf", "movie=" + pngPath + "[watermark];[in][watermark]overlay=main_w-overlay_w-10:main_h-overlay_h-10[out]", outVideoWaterMarkPath};
                            // Type 1 makes the watermarked file the previewed result and sets
                            // isWaterMark, so later remixes apply the watermark again.
                            execFFmpegBinary(cmd, outVideoWaterMarkPath, 1);
                        }
                    });


                }
                break;
        }
    }

    /**
     * Asks before deleting. On confirmation the current result is deleted and the activity closes
     * whether or not the delete succeeded.
     */
    private void showDalogDeleteData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定删除视频？");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        deleteFile(endOutPath);
                        toast("视频已删除");
                        finish();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Overrides Context.deleteFile to take a full path rather than an app-private file name. It
     * returns true only when a regular file existed and was deleted, and null or empty input shows
     * a failure toast.
     */
    @Override
    public boolean deleteFile(String sPath) {
        boolean flag = false;
        if (sPath == null || sPath.equals("")) {
            toast("删除失败");
        } else {
            File file = new File(sPath);
            // 路径为文件且不为空则进行删除
            if (file.isFile() && file.exists()) {
                flag = file.delete();
            }
        }
        return flag;
    }

    @Override
    protected void onDestroy() {
        // Removes a pending message 1 so the recording stop and mix do not run after the activity
        // is gone, and frees the microphone if the countdown is still running.
        handler.removeCallbacksAndMessages(null);
        // A recorder still held here means message 1 never ran. The music stream muted by getAudio
        // is therefore unmuted in this branch.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        super.onDestroy();
    }

    /**
     * Countdown length in whole seconds, set by showDialog before the thread starts.
     */
    int duration = 0;
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // One tick per second, with progress going from 1 up to duration. A 12-second video
            // fills the ring in about 12 seconds before message 1 is sent.
            for (int i = 0; i < duration; i++) {
                // 设置进度
                rp_progress.setProgress(i + 1);
                SystemClock.sleep(1000);
                // postInvalidate is used because this loop runs off the UI thread.
                rp_progress.postInvalidate();// 重绘
            }
            handler.sendEmptyMessageDelayed(1, 0);
        }
    };

    // 加载录音完成合成视频
    private Handler handler = new Handler() {
        // Message 1 ends a recording: it stops the recorder, closes the dialog, then builds paths
        // and starts the mix.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The countdown thread posts this even after the activity is gone.
                    if (isDestroyed()) {
                        break;
                    }
                    // The recorder is stopped before the mix so the .aac file is finished when
                    // ffmpeg reads it.
                    endAudo();
                    dialog.dismiss();

                    setVideoSynthetic();

                    // Lifts the mute set in getAudio when the reported music volume is zero.
                    AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    int sound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (sound <= 0) {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
                                false);
                    }
                    break;

            }
        }
    };
    String time = "";
    /**
     * Set by ffmpeg success types 1, 2 and 3 and never cleared in this class. Once a watermark or
     * volume change has been applied, later remixes keep using it.
     */
    boolean isWaterMark = false, isVideoSon = false, isAudeoSon = false;
    /**
     * Runs on the main thread with the result of the save copy; any what other than 0 counts as
     * saved.
     */
    Handler fileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.dismiss();
            if (msg.what != 0) {
                    // Registers the copy with the media store so it shows up in media apps.
                    FileUtils.scanIntoMediaStore(VoiceAc.this, ((File) msg.obj).getPath());

                toast("视频已保存");
                String filePath = "storage/emulated/0/a_little_outfit/out";
                File file = new File(filePath);
                // The whole out folder with its intermediate files is removed after saving, then
                // the activity closes.
                FileUtils.delete(file);
                finish();
            } else {
                toast("视频保存失败");
            }
        }
    };

    private void setVideoSynthetic() {
        // Intermediate outputs go into the out folder, which is created on first use.
        File dirFirstFolder = new File("storage/emulated/0/a_little_outfit/out");

        if (!dirFirstFolder.exists()) {
            dirFirstFolder.mkdirs();
        }

        if (videoEntity != null) {
            if(videoEntity.title.equals("")){
                // Same local path rule as in onClick, so it points at the downloaded file.
                videoPath = "storage/emulated/0/a_little_outfit/download/" + time + ".mp4";
            }else{
                videoPath = "storage/emulated/0/a_little_outfit/download/" + toFileName(videoEntity.title) + ".mp4";
            }

            // The output name is the sanitized title plus the fixed stamp, so repeated mixes in
            // one session reuse the same name. For example, title "a/b" gives out/a_b followed by
            // the stamp and .mp4.
            outVideoPath = dirFirstFolder + "/" + toFileName(videoEntity.title) + time + ".mp4";
        } else {
            // Without an entity, ffmpeg reads the url directly.
            videoPath = url;
            outVideoPath = dirFirstFolder + "/" + toFileName(getIntent().getExtras().getString("title")) + time + ".mp4";
        }

        setDownload();
    }

    // 设置播放视频
    private void setStartPlay() {
        // Rewinds and plays, hiding the replay button.
        surface_view.seekTo(0);
        surface_view.start();
        tv_replay.setVisibility(View.GONE);
    }

    /**
     * Collects .aac files in the recording folder, and combineVideo uses the first one. getAudio
     * clears the folder before each recording, so normally only one is present.
     */
    private List<String> getAudioPathFromSD() {
        List<String> audioPathList = new ArrayList<String>();
        String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "/a_little_outfit/audo";
        File fileAll = new File(filePath);

        if (fileAll.exists()) {
            File[] files = fileAll.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (checkIsAudioFile(file.getPath())) {
                        audioPathList.add(file.getPath());
                    }
                }
            }
        }


        return audioPathList;
    }

    @SuppressLint("DefaultLocale")
    private boolean checkIsAudioFile(String fName) {
        boolean isAudioFile = false;
        // Takes the text after the last dot, lowercased: "/x/myAudio1.AAC" gives "aac". A name
        // without a dot is compared whole.
        String fileEnd = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        if (fileEnd.equals("aac")) {
            isAudioFile = true;
        } else {
            isAudioFile = false;
        }
        return isAudioFile;
    }

    private MediaRecorder mMediaRecorder;
    private File myRecAudioFile;

    // 录音停止
    private void endAudo() {
        // stop, reset and release in that order finish the file and free the microphone. The null
        // check means a repeat call only updates the label.
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        tv_loding.setText("录音结束");

    }

    // 删除之前的录音
    private void deletAudo() {
        // Removes the recording folder and everything in it before each new recording.
        File dirFirstFolder = new File("storage/emulated/0/a_little_outfit/audo");
        if (dirFirstFolder.exists()) {
            delete(dirFirstFolder);
        }
    }

    // 录音
    private void getAudio() {
        // A recorder still running from an earlier start is released first.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        // Earlier recordings are removed, so getAudioPathFromSD finds only the new one.
        deletAudo();
        File dirFirstFolder = new File("storage/emulated/0/a_little_outfit/audo");
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int sound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The music stream is muted during recording when its volume is above zero; message 1 or
        // onDestroy lifts the mute.
        if (sound > 0) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
        if (!dirFirstFolder.exists()) {
            dirFirstFolder.mkdirs();

        }

        try {
            // A temp name under the audo folder. Only the .aac extension matters to
            // getAudioPathFromSD.
            myRecAudioFile = File.createTempFile("myAudio", ".aac", dirFirstFolder);
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder
                    .setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mMediaRecorder
                    .setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
            // prepare comes before start, after source, format, encoder and output file are set,
            // as MediaRecorder requires.
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            tv_loding.setText("录音中");
        } catch (IOException e) {
            e.printStackTrace();
            // A half-built recorder is released so the next attempt starts from a new instance.
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            toast("录音失败");
        }
    }


    //循环删除用户之前所有created and cached file
    public static void delete(File file) {
        // Depth-first: files are deleted directly and directories after their children, while a
        // path that is neither is left alone.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
            } else {
                for (int i = 0; i < childFiles.length; i++) {
                    delete(childFiles[i]);
                }
                file.delete();
            }
        }
    }


    private MediaPlayer mMediaPlayer;

    // 判断是否下载
    public boolean fileIsExists(String strFile) {
        // Any exception while checking is treated as not present.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Without a VideoEntity the url is mixed directly. Otherwise mixing proceeds only when the local
     * file exists and either no task is known or the task reports completedSize reaching
     * totalSize, and else the download is re-queued.
     */
    private void setDownload() {
        if (fileIsExists(videoPath) || videoEntity == null) {
            DownloadTask task = null;
            if (videoEntity != null) {
                if(videoEntity.title.equals("")){
                    task = downloadManager.getDownloadTask(time);
                }else{
                    task = downloadManager.getDownloadTask(videoEntity.title);
                }
            }
            if (task != null) {
                if (videoEntity != null) {
                    if (task.totalSize > task.completedSize) {//下载未完成
                        toast("视频正在缓存,请稍等...");
                        // The download id falls back to the stamp for an empty title, matching the
                        // lookup above.
                        download(videoEntity.title.equals("") ? time : videoEntity.title, videoEntity.video_url);
                    } else {

                        combineVideo();
                    }
                } else {

                    combineVideo();
                }
            } else {
                combineVideo();
            }
        } else {
            toast("视频正在缓存,请稍等...");
            download(videoEntity.title.equals("") ? time : videoEntity.title, videoEntity.video_url);
        }

    }

    // 合成视频
    private void combineVideo() {
        // At least one recording must be in the folder.
        if (getAudioPathFromSD().size() > 0) {
            audioPath = getAudioPathFromSD().get(0);

            if(audioPath.equals("")){
                toast("找不到录音文件");
            }

            // amix blends the video's first audio stream with the recording, lasting as long as
            // the video's audio (duration=first). The video stream 0:v:0 is copied without
            // re-encoding, and the mix becomes the only audio.
            String[] cmd = {"-i", videoPath, "-i", audioPath, "-filter_complex", "[0:a][1:a]amix=inputs=2:duration=first[aout]", "-map", "[aout]", "-c:v", "copy", "-map", "0:v:0", outVideoPath};
            progressDialog.show();
            // Type 0 then either previews the mix or, if a watermark was applied before, burns it
            // in again.
            execFFmpegBinary(cmd, outVideoPath, 0);
        } else {
            toast("找不到录音文件");
        }
    }

    private void loadFFMpegBinary() {
        try {
            // A load failure or an unsupported device both end in a dialog that closes the
            // activity.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedExceptionDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    private void showUnsupportedExceptionDialog() {
        // The dialog cannot be cancelled, so OK, which finishes the activity, is the way out.
        new android.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("设备不支持")
                .setMessage("该设备不支持视频处理")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VoiceAc.this.finish();
                            }
                        })
                .create()
                .show();

    }

    /**
     * Runs one ffmpeg command and routes its success by type. 0 mixes the video with a recording,
     * 1 burns in the watermark, 2 finishes a video-volume copy and 3 finishes a recording-volume
     * copy. Each path is passed as one argument, so a space in a title or file name stays in it.
     */
    private void execFFmpegBinary(final String[] command, final String outPath, final int type) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.e("失败", "FAILED:" + s);
                    // A failure ends any chain of commands and closes the progress dialog.
                    progressDialog.dismiss();

                    toast("视频处理失败");
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("成功", "Finished command : ffmpeg ");

                    // Any success switches the screen from record mode to result mode, showing the
                    // save, preview, delete and volume controls.
                    tv_ly.setVisibility(View.GONE);
                    tv_wc.setVisibility(View.VISIBLE);
                    iv_audition.setVisibility(View.VISIBLE);
                    iv_delete.setVisibility(View.VISIBLE);
                    ll_seek.setVisibility(View.VISIBLE);

                    switch (type) {
                        case 0:
                            // A watermark applied earlier is redrawn from the current text onto
                            // the new mix, chaining type 1. The dialog stays up until that command
                            // finishes.
                            if (isWaterMark) {
                                outVideoWaterMarkPath = "storage/emulated/0/a_little_outfit/out/water.mp4";
                                File file = new File(outVideoWaterMarkPath);
                                file.delete();
                                String pngPath = saveBitmap(et_watermark, "png");
                                String[] cmd = {"-i", outVideoPath, "-vf", "movie=" + pngPath + "[watermark];[in][watermark]overlay=main_w-overlay_w-10:main_h-overlay_h-10[out]", outVideoWaterMarkPath};

                                execFFmpegBinary(cmd, outVideoWaterMarkPath, 1);
                            } else {
                                progressDialog.dismiss();
                                // Otherwise the mix itself becomes the result and is previewed.
                                endOutPath = outPath;
                                //视频试听
                                Uri bendiUrl = Uri.parse(endOutPath);
                                surface_view.setVideoURI(bendiUrl);
                                setStartPlay();

                            }

                            break;
                        case 1:

                            progressDialog.dismiss();
                            // Remembered so later remixes apply the watermark again.
                            isWaterMark = true;
                            endOutPath = outPath;
                            //视频试听
                            Uri bendiUrl1 = Uri.parse(endOutPath);
                            surface_view.setVideoURI(bendiUrl1);
                            setStartPlay();
                            break;
                        case 2:

                            // After a video volume change the mix is rebuilt from the adjusted
                            // video. It uses the adjusted recording if the recording volume was
                            // changed before, else the original recording.
                            isVideoSon = true;
                            if (isAudeoSon) {
                                File file = new File(outVideoPath);
                                // The old mix is deleted so ffmpeg writes the new one at the same
                                // path.
                                file.delete();
                                String[] cmd = {"-i", videoSonPath, "-i", audioSonPath, "-filter_complex", "[0:a][1:a]amix=inputs=2:duration=first[aout]", "-map", "[aout]", "-c:v", "copy", "-map", "0:v:0", outVideoPath};
                                execFFmpegBinary(cmd, outVideoPath, 0);
                            } else {
                                File file = new File(outVideoPath);
                                file.delete();
                                String[] cmd = {"-i", videoSonPath, "-i", audioPath, "-filter_complex", "[0:a][1:a]amix=inputs=2:duration=first[aout]", "-map", "[aout]", "-c:v", "copy", "-map", "0:v:0", outVideoPath};
                                execFFmpegBinary(cmd, outVideoPath, 0);
                            }

                            break;
                        case 3:

                            // Mirror of type 2: the adjusted recording is mixed with the adjusted
                            // video if one exists, else with the source video.
                            isAudeoSon = true;
                            if (isVideoSon) {
                                File file = new File(outVideoPath);
                                file.delete();
                                String[] cmd = {"-i", videoSonPath, "-i", audioSonPath, "-filter_complex", "[0:a][1:a]amix=inputs=2:duration=first[aout]", "-map", "[aout]", "-c:v", "copy", "-map", "0:v:0", outVideoPath};
                                execFFmpegBinary(cmd, outVideoPath, 0);
                            } else {
                                File file = new File(outVideoPath);
                                file.delete();
                                String[] cmd = {"-i", videoPath, "-i", audioSonPath, "-filter_complex", "[0:a][1:a]amix=inputs=2:duration=first[aout]", "-map", "[aout]", "-c:v", "copy", "-map", "0:v:0", outVideoPath};
                                execFFmpegBinary(cmd, outVideoPath, 0);
                            }

                            break;
                    }

                }

                @Override
                public void onProgress(String s) {
                    Log.e("dddddddd", "Started command : ffmpeg " + command);
                }

                @Override
                public void onStart() {
                    Log.e("开始开始", "Started command : ffmpeg " + command);
                }

                @Override
                public void onFinish() {
                    Log.e("结束", "Finished command : ffmpeg " + command);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Thrown when another command is still running; the new command does not run and the
            // dialog is closed.
            Log.e("ffmpeg", e.getMessage());
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 执行下载
     */
    private void download(String downLoadId, String url) {
        // The task id is the title or stamp later passed to getDownloadTask, and this activity
        // receives the listener callbacks.
        DownloadTask task = new DownloadTask.Builder()
                .setId(downLoadId) // 设置下载任务id
                .setUrl(url) // 设置下载地址
                .setListener(this) // 设置下载任务状态监听器
                .setFileName(toFileName(downLoadId) + ".mp4") // 设置文件名
                .setSaveDirPath(Tools.getSdCardPath() + "/a_little_outfit/download") // 保存路径
                .build();

        downloadManager.addDownloadTask(task);
    }

    private static String toFileName(String name) {
        // Replaces forward and back slashes with underscores so a title cannot add folders.
        // "Tom/Jerry" becomes "Tom_Jerry", and null stays null.
        return name == null ? null : name.replace('/', '_').replace('\\', '_');
    }

    @Override
    public void onDownloading(DownloadTask downloadTask, long completedSize, long totalSize, String percent) {
        Log.e("Login", "下载进度" + percent + "%");
    }

    @Override
    public void onPause(DownloadTask downloadTask, long completedSize, long totalSize, String percent) {

    }

    @Override
    public void onCancel(DownloadTask downloadTask) {

    }

    @Override
    public void onDownloadSuccess(DownloadTask downloadTask, File file) {
    }

    @Override
    public void onError(DownloadTask downloadTask, int errorCode) {

    }


    public String saveBitmap(View v, String name) {
        // Draws the view at its current size into a bitmap, scales it by 0.4 and writes a PNG to
        // out/<name>.png, replacing any old file. A 500x100 view gives a 200x40 image.
        String fileName = name + ".png";
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        v.draw(canvas);
        String TAG = "TIKTOK";
        Log.e(TAG, "保存图片");

        float scaleWidth = 0.4f;
        float scaleHeight = 0.4f;
        Matrix matrix = new Matrix();
        // 缩放图片
        matrix.postScale(scaleWidth, scaleHeight);
        // The filter flag set to true smooths the downscale.
        Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        File f = new File("storage/emulated/0/a_little_outfit/out/", fileName);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Log.i(TAG, "已经保存");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The absolute path is what the ffmpeg movie= filter reads as the watermark input.
        return f.getAbsolutePath();
    }
}
