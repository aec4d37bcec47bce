package cc.ixladex.commonlib.http.download;

import java.io.File;

/**
 * Receives the progress and the end of a {@link DownloadTask}, on the main thread.
 */
public interface DownloadTaskListener {

    /**
     * Bytes written so far; percent is the whole-number share of totalSize, without a "%" sign.
     */
    void onDownloading(DownloadTask downloadTask, long completedSize, long totalSize, String percent);

    void onPause(DownloadTask downloadTask, long completedSize, long totalSize, String percent);

    void onCancel(DownloadTask downloadTask);

    void onDownloadSuccess(DownloadTask downloadTask, File file);

    /**
     * errorCode is the HTTP status of an unsuccessful answer, or -1 when the download failed.
     */
    void onError(DownloadTask downloadTask, int errorCode);
}
