package com.elvodex.android.async;

import android.support.annotation.Nullable;

/**
 * A task that runs doInBackground off the main thread and delivers the result on it. Unlike the
 * platform class, execute() returns this type, and stop() cancels a task that may be null.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private final android.os.AsyncTask<Params, Progress, Result> mTask =
            new android.os.AsyncTask<Params, Progress, Result>() {
                @SafeVarargs
                @Override
                protected final Result doInBackground(Params... params) {
                    return AsyncTask.this.doInBackground(params);
                }

                @Override
                protected void onPostExecute(Result result) {
                    AsyncTask.this.onPostExecute(result);
                }
            };

    /**
     * Cancels the task, interrupting its worker; does nothing for null.
     */
    public static void stop(@Nullable AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the main thread with the result, unless the task was cancelled.
     */
    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        mTask.execute(params);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }
}
