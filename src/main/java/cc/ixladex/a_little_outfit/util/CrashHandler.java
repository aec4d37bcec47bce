package cc.ixladex.a_little_outfit.util;

import android.content.Context;
import android.util.Log;

import cc.ixladex.a_little_outfit.Entity.BaseResponseEntity;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import retrofit2.Response;

/**
 * Reports an uncaught exception's stack trace to the server (v1/exception2/add), then hands the
 * exception on to the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    /** How long the crashing thread waits for the report to reach the server. */
    private static final long SEND_TIMEOUT_MS = 5000;
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the current default handler and installs this one in its place.
     */
    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        sendReport(getStackTrace(ex));
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Sends the report on a worker thread (no network on the main thread) and waits for it.
     */
    private void sendReport(final String exceptionInfo) {
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
                    Response<BaseResponseEntity> response = apiFactory.getError(exceptionInfo).execute();
                    Log.i(TAG, "report sent: " + response.code());
                } catch (Throwable t) {
                    Log.e(TAG, "report failed", t);
                }
            }
        }, "crash-report");
        sender.start();
        try {
            sender.join(SEND_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String getStackTrace(Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }
}
