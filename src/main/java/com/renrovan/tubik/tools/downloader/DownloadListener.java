package com.renrovan.tubik.tools.downloader;

/**
 * Listener for download tasks; every callback here is a no-op, so subclasses override only the
 * events they care about.
 */
public class DownloadListener<K, T> extends TaskListener<K, T> {
    /**
     * this method is called when a task is added
     * @param task the added task
     */
    public void onAdd(T task){}
    /**
     * this method is called when a task is deleted
     * @param task the deleted task
     */
    public void onDelete(T task){}

    /**
     * this method is called when a task is stopped
     * @param task the task that is stopped
     */
    public void onStop(T task){}
}
