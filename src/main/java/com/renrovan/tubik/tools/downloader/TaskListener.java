package com.renrovan.tubik.tools.downloader;

/**
 * Base of the listeners of keyed tasks: K is the key of a task, T the task. The kinds of task
 * add their own callbacks (see DownloadListener).
 */
public class TaskListener<K, T> {
}
