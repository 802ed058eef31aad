/*
 * Integer codes for the states a download task can be in; each constant has a distinct value, so
 * states compare with ==.
 */
package com.renrovan.tubik.tools.downloader;

public class DownloadStatus {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_STOPPED = 3;
    public static final int STATUS_FINISHED = 5;
    public static final int STATUS_FAILED = 6;
    public static final int STATUS_DELETED = 7;
}
