/*
 * Stand-in for the Easemob demo's copy of AsyncTask (not served by any registry): runs
 * doInBackground on a background thread (one task at a time) and then onPostExecute, or
 * onCancelled if the task was cancelled, on the main thread.
 */
package com.easemob.chatuidemo.video.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class AsyncTask<Params, Progress, Result> {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "easemob-demo-AsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasCancelled = cancelled;
        cancelled = true;
        return !wasCancelled;
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result;
                try {
                    result = cancelled ? null : doInBackground(params);
                } catch (final RuntimeException e) {
                    // a failure in the background reaches the main thread, as an uncaught one would
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            throw e;
                        }
                    });
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }
}
