package cc.ixladex.a_little_outfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.UserEntity;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;
import cc.ixladex.commonlib.util.FileUtils;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubApiServer;

/**
 * Shared set-up of the host: the stub API server (started once, the app pointed at it through
 * the api.baseurl property), the phone's storage under ./storage/emulated/0 (the folder the app's
 * relative paths name), an x86 phone for FFmpegAndroid, and App's caches cleared as after a fresh
 * install. The host's ffmpeg and a tone stand in for the phone's ffmpeg binary and microphone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubApiServer server;
    protected static final File STORAGE = new File("storage/emulated/0").getAbsoluteFile();
    private int appFlags;

    @Before
    public void setUpHost() throws Exception {
        if (server == null) {
            server = StubApiServer.start(0);
            System.setProperty("api.baseurl", server.baseUrl());
        }
        FileUtils.delete(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        for (String field : new String[]{"guideEntity", "balanceEntity", "meInfoEntity", "condeEntity",
                "userEntity", "meumListEntity"}) {
            ReflectionHelpers.setStaticField(App.class, field, null);
        }
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        appFlags = RuntimeEnvironment.getApplication().getApplicationInfo().flags;
    }

    /**
     * Once FFmpegAndroid has loaded its binary (an Android executable) for this screen, Debian's
     * ffmpeg takes its place. The app's flags, which FFmpeg's constructor clears, are put back.
     */
    protected void useHostFfmpeg(Activity screen) throws Exception {
        AsyncTask<?, ?, ?> load = ReflectionHelpers.getField(FFmpeg.getInstance(screen), "ffmpegLoadLibraryAsyncTask");
        waitFor(() -> load.getStatus() == AsyncTask.Status.FINISHED);
        screen.getApplicationInfo().flags = appFlags;
        File binary = new File(screen.getFilesDir(), "ffmpeg");
        binary.delete();
        Files.createSymbolicLink(binary.toPath(), Paths.get("/usr/bin/ffmpeg"));
    }

    /** The microphone: a 4 s tone written into the recording that VoiceAc has just started. */
    protected static void speak() throws Exception {
        File[] recording = new File(STORAGE, "a_little_outfit/audo").listFiles();
        assertEquals(1, recording.length);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=4",
                "-c:a", "aac", recording[0].getPath()).redirectErrorStream(true).redirectOutput(new File("target/tone.log")).start();
        assertEquals(0, ffmpeg.waitFor());
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    protected static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Waits until no request is in flight, then runs the replies queued on the main looper. */
    protected static void waitForReplies() {
        OkHttpClient client = (OkHttpClient) RetrofitFactory.INSTANCE.getRetrofit().callFactory();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next screen the activity starts, checks its class and opens it. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Logs in through the app's API against the stub server and stores the user, as LoginAc does. */
    protected static UserEntity loginAs(String mobile) throws Exception {
        APIFactory api = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        api.sendConde(mobile).execute();
        UserEntity user = api.login(mobile, server.lastCode(mobile)).execute().body().data;
        assertNotNull(user);
        App.setUser(user);
        return user;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first view under root whose text is the given one. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
