package cc.ixladex.a_little_outfit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cc.ixladex.a_little_outfit.Entity.UserEntity;
import cc.ixladex.a_little_outfit.Entity.VideoEntity;
import cc.ixladex.a_little_outfit.activity.MainAc_;
import cc.ixladex.a_little_outfit.activity.VoiceAc_;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;
import cc.ixladex.a_little_outfit.view.RundProgress;
import cc.ixladex.commonlib.http.download.DownloadManager;
import cc.ixladex.commonlib.http.download.DownloadTask;
import cc.ixladex.commonlib.util.Tools;
import cc.ixladex.commonlib.view.ThreeButtonDialog;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class VoiceTest extends AppTestBase {
    private static final String OUT = "storage/emulated/0/a_little_outfit/out/";

    @Test
    public void dubsAVideoOpenedFromTheHomeGrid() throws Exception {
        loginAs("13800000801");
        MainAc_ main = Robolectric.buildActivity(MainAc_.class).setup().get();
        GridView grid = main.findViewById(R.id.gr_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        VideoEntity video = (VideoEntity) grid.getAdapter().getItem(0);
        grid.performItemClick(null, 0, 0);
        VoiceAc_ voice = next(main, VoiceAc_.class);
        assertEquals(video.title, text(voice, R.id.tv_video_title));
        assertEquals(video.introduce, text(voice, R.id.tv_video_content));
        ShadowVideoView player = shadowOf((VideoView) voice.findViewById(R.id.surface_view));
        assertEquals(video.video_url, player.getVideoURIString());
        voice.findViewById(R.id.rl_audio).performClick();
        assertEquals("玩命加载中请稍等...", toast());
        player.setDuration(4000);
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, voice.findViewById(R.id.ll_loading).getVisibility());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        voice.findViewById(R.id.rl_audio).performClick();
        View record = voice.findViewById(R.id.tv_ly);
        assertEquals(View.VISIBLE, record.getVisibility());

        record.performClick();
        assertEquals("视频正在缓存,请稍等...", toast());
        DownloadTask task = DownloadManager.getInstance().getDownloadTask(video.title);
        File download = new File(STORAGE, "a_little_outfit/download/" + video.title + ".mp4");
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/media/sample.mp4"));
        waitFor(() -> task.completedSize == served.length && task.totalSize == served.length
                && download.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(download.toPath()));

        String mix = ffmpegFails(record::performClick, () -> {
            assertEquals("录音中", text(voice, R.id.tv_loding));
            RundProgress ring = ShadowDialog.getLatestDialog().findViewById(R.id.rp_progress);
            assertEquals(4, (int) ReflectionHelpers.getField(ring, "progressMax"));
            waitFor(() -> (int) ReflectionHelpers.getField(ring, "progress") == 4);
        });
        assertEquals("录音结束", text(voice, R.id.tv_loding));
        File[] voices = new File(STORAGE, "a_little_outfit/audo").listFiles();
        assertEquals(1, voices.length);
        assertTrue(voices[0].getName().endsWith(".aac"));
        String videoPath = "storage/emulated/0/a_little_outfit/download/" + video.title + ".mp4";
        String out = mix.substring(mix.lastIndexOf(' ') + 1);
        assertTrue(out, out.matches(OUT + video.title + "\\d{14}\\.mp4"));
        assertEquals("-i " + videoPath + " -i " + voices[0].getPath() + " -filter_complex "
                + "[0:a][1:a]amix=inputs=2:duration=first[aout] -map [aout] -c:v copy -map 0:v:0 " + out, mix);

        SeekBar videoVolume = voice.findViewById(R.id.seek_merge_audio);
        assertEquals("-i " + videoPath + " -vol +100 " + OUT + "videoSon.mp4", ffmpegFails(() ->
                shadowOf(videoVolume).getOnSeekBarChangeListener().onStopTrackingTouch(videoVolume), null));
        SeekBar voiceVolume = voice.findViewById(R.id.seek_sing_audio);
        voiceVolume.setProgress(7);
        assertEquals("-i " + voices[0].getPath() + " -vol 17 " + OUT + "audioSon.aac", ffmpegFails(() ->
                shadowOf(voiceVolume).getOnSeekBarChangeListener().onStopTrackingTouch(voiceVolume), null));

        voice.findViewById(R.id.ib_watermark).performClick();
        assertEquals(View.VISIBLE, voice.findViewById(R.id.ll_dialog).getVisibility());
        voice.findViewById(R.id.tv_ok).performClick();
        assertEquals(View.INVISIBLE, voice.findViewById(R.id.ll_dialog).getVisibility());
        EditText mark = voice.findViewById(R.id.et_watermark);
        mark.setText("有点装");
        File png = new File(STORAGE, "a_little_outfit/out/png.png");
        assertEquals("-i " + out + " -vf movie=" + png.getPath() + "[watermark];[in][watermark]"
                + "overlay=main_w-overlay_w-10:main_h-overlay_h-10[out] " + OUT + "water.mp4",
                ffmpegFails(voice.findViewById(R.id.tv_ok)::performClick, null));
        Bitmap rendered = BitmapFactory.decodeFile(png.getPath());
        assertEquals((int) (mark.getWidth() * 0.4f), rendered.getWidth());
        assertEquals((int) (mark.getHeight() * 0.4f), rendered.getHeight());
    }

    @Test
    public void localVideoNeedsAuthorisationAndDubsThePickedFile() throws Exception {
        UserEntity user = loginAs("13800000802");
        MainAc_ main = Robolectric.buildActivity(MainAc_.class).setup().get();
        main.findViewById(R.id.iv_video).performClick();
        waitFor(() -> "只有授权用户才可以使用哦".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ThreeButtonDialog);

        APIFactory api = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        assertEquals(200, api.setCode(user.id, "TEST1234", Tools.getUniqueId(main), 1).execute().body().code);
        main.findViewById(R.id.iv_video).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ThreeButtonDialog);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "本地").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        assertEquals(3024, pick.requestCode);

        File clip = new File(STORAGE, "DCIM/clip.mp4");
        clip.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/media/sample.mp4"), clip.toPath());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        VoiceAc_ voice = next(main, VoiceAc_.class);
        assertEquals("clip", text(voice, R.id.tv_video_title));
        ShadowVideoView player = shadowOf((VideoView) voice.findViewById(R.id.surface_view));
        assertEquals(clip.getPath(), player.getVideoURIString());
        player.getOnPreparedListener().onPrepared(null);
        voice.findViewById(R.id.rl_audio).performClick();
        String mix = ffmpegFails(voice.findViewById(R.id.tv_ly)::performClick, null);
        assertTrue(mix, mix.startsWith("-i " + clip.getPath() + " -i " + STORAGE + "/a_little_outfit/audo/"));
        assertTrue(mix, mix.matches(".* " + OUT + "clip\\d{14}\\.mp4"));
        assertFalse(new File(STORAGE, "a_little_outfit/download").exists());
    }

    /** Runs the action, waits for the app's failure toast from FFmpeg and returns the command given to it. */
    private static String ffmpegFails(Runnable action, Runnable meanwhile) {
        int toasts = ShadowToast.shownToastCount();
        action.run();
        if (meanwhile != null) {
            meanwhile.run();
        }
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("视频处理失败", toast());
        Object task = ReflectionHelpers.getField(FFmpeg.getInstance(RuntimeEnvironment.getApplication()),
                "ffmpegExecuteAsyncTask");
        String[] cmd = ReflectionHelpers.getField(task, "cmd");
        return String.join(" ", Arrays.copyOfRange(cmd, 1, cmd.length));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
