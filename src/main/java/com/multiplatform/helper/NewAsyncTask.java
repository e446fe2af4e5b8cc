/*
 * Runs doInBackground on a shared cached thread pool, then posts onPostExecute to the main looper.
 * onPreExecute runs synchronously on the thread that calls execute, so callers start tasks from
 * the main thread when their hooks touch views. There is no cancel and no progress reporting.
 */
package com.multiplatform.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// what android.os.AsyncTask did: onPreExecute and onPostExecute on the main thread, doInBackground on a worker
public abstract class NewAsyncTask<Params, Progress, Result> {
    /**
     * Shared by all tasks: threads are created as needed and idle ones are reused.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper whatever thread creates the task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    //====================================================================================================================================
    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    //====================================================================================================================================
    @SafeVarargs
    public final void execute(Params... params) {
        onPreExecute();
        executor.execute(() -> {
            // An exception thrown here ends on the worker thread, and onPostExecute is then never
            // posted.
            Result result = doInBackground(params);
            handler.post(() -> onPostExecute(result));
        });
    }
    //====================================================================================================================================
}
