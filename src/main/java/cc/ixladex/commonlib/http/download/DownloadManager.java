/*
 * Process-wide downloader, created by init and fetched with getInstance. addDownloadTask stores
 * the task by id and queues download on a three-thread pool. download streams the response body
 * into the task's file and updates the task's counters as it goes. It posts progress, success or
 * error to the listener through the main-thread handler. The client is built on first use from
 * OKHttpManager's shared client.
 */
package cc.ixladex.commonlib.http.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cc.ixladex.commonlib.http.OKHttpManager;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs {@link DownloadTask}s with OkHttp on a small thread pool and keeps them by id. The
 * listener of a task hears of its progress and end on the main thread.
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";
    /**
     * At most three downloads run at once; further tasks wait in the pool's queue.
     */
    private static final int THREADS = 3;
    private static final int BUFFER_SIZE = 8192;

    private static DownloadManager instance;

    /**
     * A later task with the same id replaces the earlier one; tasks with a null id are never
     * stored.
     */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();
    private final ExecutorService executor = Executors.newFixedThreadPool(THREADS);
    /**
     * Tied to the main looper, so every listener call runs on the UI thread, whichever pool thread
     * posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built on the first call to client() and reused after that.
     */
    private OkHttpClient downloadClient;

    private DownloadManager() {
    }

    /**
     * Creates the manager once; later calls keep the first one. Files go to each task's own
     * folder, so the context is not kept.
     */
    public static synchronized void init(Context context) {
        // Later calls keep the first manager, so its pool and task map live for the whole process.
        if (instance == null) {
            instance = new DownloadManager();
        }
    }

    /**
     * The manager made by {@link #init}, or null before it.
     */
    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * The last task added under this id, or null.
     */
    public DownloadTask getDownloadTask(String id) {
        // ConcurrentHashMap rejects null keys, so a null id returns null instead of throwing.
        if (id == null) {
            return null;
        }
        return tasks.get(id);
    }

    /**
     * Keeps the task under its id and starts its download, unless a task with that id is still
     * running.
     */
    public synchronized void addDownloadTask(final DownloadTask task) {
        DownloadTask running = getDownloadTask(task.getId());
        // Runs under the manager's lock together with the put below; a finished task under the
        // same id is replaced, and a task with a null id is never found, so it always starts.
        if (running != null && running.running) {
            return;
        }
        if (task.getId() != null) {
            tasks.put(task.getId(), task);
        }
        // Set before queueing, so a second add with the same id, made before a pool thread picks
        // this one up, is turned away.
        task.running = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(task);
                } finally {
                    // In finally, so the flag clears even when download throws and the id can be
                    // queued again.
                    task.running = false;
                }
            }
        });
    }

    /**
     * The shared client of OKHttpManager without its interceptors and cache (the logging one
     * would hold a whole file in memory), or a plain client when there is none.
     */
    private synchronized OkHttpClient client() {
        if (downloadClient == null) {
            OkHttpClient shared = OKHttpManager.getOkHttpClient();
            if (shared != null) {
                // newBuilder keeps the shared client's timeouts; cache(null) drops the disk cache
                // and the two clears remove the logging and max-age interceptors.
                OkHttpClient.Builder builder = shared.newBuilder().cache(null);
                builder.interceptors().clear();
                builder.networkInterceptors().clear();
                downloadClient = builder.build();
            } else {
                downloadClient = new OkHttpClient();
            }
        }
        return downloadClient;
    }

    private void download(final DownloadTask task) {
        // Resets the counters so a task added again reports from zero.
        task.totalSize = 0;
        task.completedSize = 0;
        final File file = task.getFile();
        Response response = null;
        try {
            Request request = new Request.Builder().url(task.getUrl()).build();
            // Blocks this pool thread; failures of the call land in the catch below.
            response = client().newCall(request).execute();
            if (!response.isSuccessful()) {
                // An unsuccessful status reports its code and writes no file; the finally still
                // closes the response.
                postError(task, response.code());
                return;
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the server sends no length, and percent then stays 0.
            task.totalSize = body.contentLength();
            File dir = file.getParentFile();
            // If the folder cannot be made, FileOutputStream throws and the catch reports -1.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = body.byteStream();
            // Truncates any file already at that path.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    task.completedSize += read;
                    // e.g. 3,000 of 12,000 bytes gives 25.
                    int percent = percent(task.completedSize, task.totalSize);
                    // Posts only when the whole percent changes: about 101 callbacks for a known
                    // length, and just one when the length is unknown.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(task, task.completedSize, task.totalSize, percent);
                    }
                }
                out.flush();
            } finally {
                out.close();
                in.close();
            }
            // With an unknown length, the total becomes the bytes actually written, so the success
            // callback sees the real size.
            if (task.totalSize < 0) {
                task.totalSize = task.completedSize;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadTaskListener listener = task.getListener();
                    if (listener != null) {
                        listener.onDownloadSuccess(task, file);
                    }
                }
            });
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "download failed: " + task.getUrl(), e);
            // Removes any partly written file; RuntimeException also covers a malformed URL
            // rejected by Request.Builder.
            file.delete();
            postError(task, -1);
        } finally {
            // Runs on every path, including the early return after an unsuccessful status.
            if (response != null) {
                response.close();
            }
        }
    }

    private static int percent(long completed, long total) {
        if (total <= 0) {
            return 0;
        }
        // completed * 100 is computed in long, so files above about 21 million bytes do not
        // overflow.
        return (int) (completed * 100 / total);
    }

    private void postProgress(final DownloadTask task, final long completed, final long total,
                              final int percent) {
        // completed and total are passed in as parameters, so the callback shows the values at the
        // time of posting, not later ones.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadTaskListener listener = task.getListener();
                if (listener != null) {
                    // percent goes out as text, e.g. "25".
                    listener.onDownloading(task, completed, total, String.valueOf(percent));
                }
            }
        });
    }

    private void postError(final DownloadTask task, final int errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadTaskListener listener = task.getListener();
                if (listener != null) {
                    // errorCode is the HTTP status, or -1 when the download failed with an
                    // exception.
                    listener.onError(task, errorCode);
                }
            }
        });
    }
}
