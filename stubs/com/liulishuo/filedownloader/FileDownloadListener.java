// Stand-in for the download library's listener: the maker's download library is not served by any
// registry in the form the app uses. Written in Java so that callers may
// override with nullable or non-null task parameters alike; keeps the short member names the
// callers override.
package com.liulishuo.filedownloader;

/**
 * Callbacks of one download task, all delivered on the main thread.
 *
 * Every member has an empty body, because each caller overrides a different set: some override
 * the short names, some the long ones. The short names forward to the long ones where both
 * exist ({@code b} to {@link #progress}, {@code d} to {@link #completed}, {@code a(task, e)} to
 * {@link #error}).
 */
public abstract class FileDownloadListener {

    /** The task is queued and about to connect. */
    public void a(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    /** Bytes arrived; forwards to {@link #progress}. */
    public void b(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        progress(task, soFarBytes, totalBytes);
    }

    public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    /** The file is complete at its target path; called just before {@link #d}. */
    public void c(BaseDownloadTask task) {
    }

    /** The task was paused. */
    public void c(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    /** The download finished; forwards to {@link #completed}. */
    public void d(BaseDownloadTask task) {
        completed(task);
    }

    public void completed(BaseDownloadTask task) {
    }

    /** The download failed after its retries; forwards to {@link #error}. */
    public void a(BaseDownloadTask task, Throwable e) {
        error(task, e);
    }

    public void error(BaseDownloadTask task, Throwable e) {
    }

    /** Another running task already writes the same target file, so this one was not started. */
    public void e(BaseDownloadTask task) {
    }
}
