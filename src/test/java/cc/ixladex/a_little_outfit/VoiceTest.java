/*
 * Drives the dubbing screen VoiceAc_ through three flows, each checked against the files left in
 * OUT. The first opens a home-grid video, waits for it to be cached, records over it and remixes
 * on volume changes. It then adds a watermark, auditions the result and saves it, which also
 * clears OUT and finishes the screen. The second needs an authorisation code before a local clip
 * can be picked, then mixes and deletes the result. The third opens VoiceAc_ from a url intent,
 * checks that teardown mid-recording releases the microphone, and mixes on a second instance. The
 * helpers record and mixed share the click order and the wait for a finished mix.
 */
package cc.ixladex.a_little_outfit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class VoiceTest extends AppTestBase {
    private static final String OUT = "storage/emulated/0/a_little_outfit/out/";

    @Test
    public void dubsAVideoOpenedFromTheHomeGridAndSavesIt() throws Exception {
        loginAs("13800000801");
        MainAc_ main = Robolectric.buildActivity(MainAc_.class).setup().get();
        GridView grid = main.findViewById(R.id.gr_view);
        // The home grid fills asynchronously, so the test waits for at least one item before
        // reading item 0.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        VideoEntity video = (VideoEntity) grid.getAdapter().getItem(0);
        grid.performItemClick(null, 0, 0);
        VoiceAc_ voice = next(main, VoiceAc_.class);
        useHostFfmpeg(voice);
        assertEquals(video.title, text(voice, R.id.tv_video_title));
        ShadowVideoView player = shadowOf((VideoView) voice.findViewById(R.id.surface_view));
        assertEquals(video.video_url, player.getVideoURIString());
        // The first rl_audio click comes before the video is prepared, so it only gets the loading
        // toast; after setDuration and onPrepared the same click goes on.
        voice.findViewById(R.id.rl_audio).performClick();
        assertEquals("玩命加载中请稍等...", toast());
        player.setDuration(4000);
        player.getOnPreparedListener().onPrepared(null);
        voice.findViewById(R.id.rl_audio).performClick();
        View record = voice.findViewById(R.id.tv_ly);

        // The first tv_ly click does not record yet: the video must be cached first, so it starts
        // a DownloadTask keyed by the title and shows a toast.
        record.performClick();
        assertEquals("视频正在缓存,请稍等...", toast());
        DownloadTask task = DownloadManager.getInstance().getDownloadTask(video.title);
        File download = new File(STORAGE, "a_little_outfit/download/" + video.title + ".mp4");
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/media/sample.mp4"));
        // Done means the task's two counters and the file on disk all equal the served sample's
        // size; the bytes are then compared in full.
        waitFor(() -> task.completedSize == served.length && task.totalSize == served.length
                && download.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(download.toPath()));

        // With the cached file in place, the same click now starts recording.
        record.performClick();
        speak();
        assertEquals("录音中", text(voice, R.id.tv_loding));
        RundProgress ring = ShadowDialog.getLatestDialog().findViewById(R.id.rp_progress);
        // The 4000 ms duration gives progressMax 4, so the ring counts whole seconds and must
        // reach 4 before the mix runs.
        assertEquals(4, (int) ReflectionHelpers.getField(ring, "progressMax"));
        waitFor(() -> (int) ReflectionHelpers.getField(ring, "progress") == 4);
        File mix = mixed(voice);
        assertEquals("录音结束", text(voice, R.id.tv_loding));
        // The mix is named as the title followed by exactly 14 digits and .mp4, and the player is
        // switched to that file in OUT.
        assertTrue(mix.getName(), mix.getName().matches(video.title + "\\d{14}\\.mp4"));
        assertEquals(OUT + mix.getName(), player.getVideoURIString());
        View save = voice.findViewById(R.id.tv_wc);
        // Confirms that the bottom edge of the save button tv_wc lies within the decor view's
        // height.
        int[] at = new int[2];
        save.getLocationInWindow(at);
        assertTrue("保存 below the screen", at[1] + save.getHeight() <= voice.getWindow().getDecorView().getHeight());

        SeekBar videoVolume = voice.findViewById(R.id.seek_merge_audio);
        // Ending a drag on either volume bar remixes into the same file name, and leaves
        // videoSon.mp4 and audioSon.aac in OUT; that is why mixed skips names ending in Son.mp4.
        shadowOf(videoVolume).getOnSeekBarChangeListener().onStopTrackingTouch(videoVolume);
        assertEquals(mix, mixed(voice));
        SeekBar voiceVolume = voice.findViewById(R.id.seek_sing_audio);
        shadowOf(voiceVolume).getOnSeekBarChangeListener().onStopTrackingTouch(voiceVolume);
        assertEquals(mix, mixed(voice));
        assertTrue(new File(OUT + "videoSon.mp4").isFile() && new File(OUT + "audioSon.aac").isFile());

        voice.findViewById(R.id.ib_watermark).performClick();
        assertEquals(View.VISIBLE, voice.findViewById(R.id.ll_dialog).getVisibility());
        EditText mark = voice.findViewById(R.id.et_watermark);
        mark.setText("有点装");
        voice.findViewById(R.id.tv_ok).performClick();
        // Confirming hides the watermark panel at once; the watermarking itself finishes later,
        // when water.mp4 exists and the progress dialog is closed.
        assertEquals(View.INVISIBLE, voice.findViewById(R.id.ll_dialog).getVisibility());
        File watermarked = new File(OUT + "water.mp4");
        waitFor(() -> watermarked.isFile() && !progress(voice).isShowing());
        Bitmap png = BitmapFactory.decodeFile(OUT + "png.png");
        // png.png is the text field rendered at 40 % of its size, truncated to int: a 200 × 55
        // field gives 80 × 22.
        assertEquals((int) (mark.getWidth() * 0.4f), png.getWidth());
        assertEquals((int) (mark.getHeight() * 0.4f), png.getHeight());
        ((VideoView) voice.findViewById(R.id.surface_view)).stopPlayback();
        // Playback was stopped first, so the START state proves that iv_audition restarted the
        // player on water.mp4.
        voice.findViewById(R.id.iv_audition).performClick();
        assertEquals(OUT + "water.mp4", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // The save must be byte-identical to water.mp4, so its bytes are read now, because saving
        // deletes OUT.
        byte[] finalMix = Files.readAllBytes(watermarked.toPath());
        save.performClick();
        waitFor(() -> "视频已保存".equals(toast()));
        File[] saved = new File(STORAGE, "a_little_outfit/saveVideo").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches(video.title + "\\d+\\.mp4"));
        assertArrayEquals(finalMix, Files.readAllBytes(saved[0].toPath()));
        // The saved file is handed to the media scanner under the same relative storage path form
        // as OUT.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(
                "storage/emulated/0/a_little_outfit/saveVideo/" + saved[0].getName()));
        assertFalse(new File(OUT).exists());
        assertTrue(voice.isFinishing());
    }

    @Test
    public void localVideoNeedsAuthorisationAndAFinishedMixCanBeDeleted() throws Exception {
        UserEntity user = loginAs("13800000802");
        MainAc_ main = Robolectric.buildActivity(MainAc_.class).setup().get();
        // Before any code is bound, the iv_video click ends in the authorisation toast and no
        // ThreeButtonDialog.
        main.findViewById(R.id.iv_video).performClick();
        waitFor(() -> "只有授权用户才可以使用哦".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ThreeButtonDialog);

        APIFactory api = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        // The code is bound through the API rather than the UI, for the udid Tools.getUniqueId
        // gives for this device; 200 means it was accepted.
        assertEquals(200, api.setCode(user.id, "TEST1234", Tools.getUniqueId(main), 1).execute().body().code);
        main.findViewById(R.id.iv_video).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ThreeButtonDialog);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "本地").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        assertEquals(3024, pick.requestCode);

        File clip = new File(STORAGE, "DCIM/my clip.mp4");
        clip.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/media/sample.mp4"), clip.toPath());
        // The picked file: Uri shows its file name without .mp4 as the title, with the space kept.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        VoiceAc_ voice = next(main, VoiceAc_.class);
        useHostFfmpeg(voice);
        assertEquals("my clip", text(voice, R.id.tv_video_title));
        assertEquals(clip.getPath(), shadowOf((VideoView) voice.findViewById(R.id.surface_view)).getVideoURIString());
        record(voice, 4000);
        speak();
        File mix = mixed(voice);
        assertTrue(mix.getName(), mix.getName().matches("my clip\\d{14}\\.mp4"));
        // A local clip is played in place, so no download folder is created.
        assertFalse(new File(STORAGE, "a_little_outfit/download").exists());

        // Deleting asks for confirmation; the positive button removes the mix and finishes the
        // screen.
        voice.findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "视频已删除".equals(toast()));
        assertFalse(mix.exists());
        assertTrue(voice.isFinishing());
    }

    @Test
    public void leavingMidRecordingFreesTheMicrophoneAndARemoteUrlIsMixedDirectly() throws Exception {
        // Opens VoiceAc_ straight from an intent with url and title extras, skipping the home
        // screen; the url points at the test server's /media/ path.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VoiceAc_.class)
                .putExtra("url", "http://127.0.0.1:" + server.port() + "/media/sample.mp4").putExtra("title", "clip");
        ActivityController<VoiceAc_> left = Robolectric.buildActivity(VoiceAc_.class, open).setup();
        useHostFfmpeg(left.get());
        record(left.get(), 1000);
        // The recorder is read before teardown so that its state can still be checked after pause,
        // stop and destroy.
        MediaRecorder microphone = ReflectionHelpers.getField(left.get(), "mMediaRecorder");
        left.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());

        // A second instance with a copy of the same intent runs to a full mix named after the
        // title extra.
        VoiceAc_ voice = Robolectric.buildActivity(VoiceAc_.class, new Intent(open)).setup().get();
        useHostFfmpeg(voice);
        record(voice, 1000);
        speak();
        assertTrue(mixed(voice).getName().matches("clip\\d{14}\\.mp4"));
    }

    /** Prepares the video with the given length and starts a recording over it. */
    private static void record(VoiceAc_ voice, int duration) {
        ShadowVideoView player = shadowOf((VideoView) voice.findViewById(R.id.surface_view));
        player.setDuration(duration);
        player.getOnPreparedListener().onPrepared(null);
        voice.findViewById(R.id.rl_audio).performClick();
        voice.findViewById(R.id.tv_ly).performClick();
    }

    /** Waits until VoiceAc's mix has finished and returns the one mix in the out folder. */
    private static File mixed(VoiceAc_ voice) {
        // A finished mix is signalled by tv_wc being visible and progressDialog being closed; a
        // processing-failed toast at that point fails the test.
        waitFor(() -> voice.findViewById(R.id.tv_wc).getVisibility() == View.VISIBLE && !progress(voice).isShowing());
        assertFalse("视频处理失败".equals(toast()));
        // Intermediate *Son.mp4 files and non-mp4 files are skipped, and exactly one mix must
        // remain.
        File[] mixes = new File(OUT).listFiles((dir, name) -> !name.endsWith("Son.mp4") && name.endsWith(".mp4"));
        assertEquals(1, mixes.length);
        return mixes[0];
    }

    private static Dialog progress(VoiceAc_ voice) {
        // progressDialog is a field of VoiceAc_ read by reflection, because it has no view id to
        // look up.
        return ReflectionHelpers.getField(voice, "progressDialog");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
