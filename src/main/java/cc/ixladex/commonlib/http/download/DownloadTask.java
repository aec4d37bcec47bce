package cc.ixladex.commonlib.http.download;

import java.io.File;

/**
 * One file download: where from, where to, who listens, and how far it got. totalSize is the
 * answer's Content-Length (0 before the answer, -1 while unknown), completedSize the bytes written.
 */
public class DownloadTask {

    private final String id;
    private final String url;
    private final String fileName;
    private final String saveDirPath;
    private final DownloadTaskListener listener;

    public volatile long totalSize;
    public volatile long completedSize;

    /** True from being queued until it ends; set by the DownloadManager. */
    volatile boolean running;

    private DownloadTask(Builder builder) {
        this.id = builder.id;
        this.url = builder.url;
        this.fileName = builder.fileName;
        this.saveDirPath = builder.saveDirPath;
        this.listener = builder.listener;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSaveDirPath() {
        return saveDirPath;
    }

    public DownloadTaskListener getListener() {
        return listener;
    }

    /**
     * The file the download writes: saveDirPath/fileName.
     */
    public File getFile() {
        return new File(saveDirPath, fileName);
    }

    /**
     * Builds a DownloadTask.
     */
    public static class Builder {

        private String id;
        private String url;
        private String fileName;
        private String saveDirPath;
        private DownloadTaskListener listener;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setListener(DownloadTaskListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setSaveDirPath(String saveDirPath) {
            this.saveDirPath = saveDirPath;
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }
}
