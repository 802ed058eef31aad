/*
 * Gives the app its own AsyncTask type with the platform's callbacks. Each wrapper owns one
 * platform task whose callbacks forward to the wrapper's overridable methods, while the public
 * control methods forward the other way. Because a platform AsyncTask can be executed only once, a
 * wrapper can be executed only once too.
 */
package com.renrovan.tubik.tools;

import java.util.concurrent.Executor;

/**
 * The app's AsyncTask: the android.os.AsyncTask API, run by an inner android.os.AsyncTask.
 * execute() runs tasks one after another, as the platform does; executeOnExecutor with
 * THREAD_POOL_EXECUTOR runs them in parallel. Results and progress arrive on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;

    public enum Status { PENDING, RUNNING, FINISHED }

    private final Task mTask = new Task();

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        mTask.execute(params);
        return this;
    }

    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        mTask.executeOnExecutor(executor, params);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mTask.isCancelled();
    }

    /**
     * Maps the platform status by constant name, which works because both enums declare PENDING,
     * RUNNING and FINISHED.
     */
    public final Status getStatus() {
        return Status.valueOf(mTask.getStatus().name());
    }

    /**
     * Goes through Task.progress because publishProgress is protected in the platform class and
     * cannot be called on mTask from this package.
     */
    protected final void publishProgress(Progress... values) {
        mTask.progress(values);
    }

    private class Task extends android.os.AsyncTask<Params, Progress, Result> {
        @Override
        protected Result doInBackground(Params... params) {
            return AsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPreExecute() {
            AsyncTask.this.onPreExecute();
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncTask.this.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            AsyncTask.this.onProgressUpdate(values);
        }

        /**
         * The platform's onCancelled(Result) calls onCancelled() by default, so forwarding only
         * this one still reaches the wrapper after a cancel, in place of onPostExecute.
         */
        @Override
        protected void onCancelled() {
            AsyncTask.this.onCancelled();
        }

        void progress(Progress... values) {
            publishProgress(values);
        }
    }
}
