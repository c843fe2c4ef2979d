/*
 * Splits a job between a fresh worker thread and the thread behind the given Handler. execute
 * posts onPreExecute, starts a thread for doInBackground, and that thread posts the result back
 * through the Handler. publishProgress posts each update the same way. One volatile flag, shared
 * by all threads, decides which callback receives the result.
 */
package util;

import android.os.Handler;

/**
 * Runs {@link #doInBackground} on a worker thread and the other callbacks on the given
 * {@link Handler}'s thread, in order: onPreExecute, onProgressUpdate for each published progress,
 * then onPostExecute, or onCancelled once {@link #cancel()} was called.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private final Handler handler;
    /**
     * Volatile, so a cancel() from the handler thread is seen by the worker thread without
     * locking.
     */
    private volatile boolean cancelled = false;

    public AsyncTask(final Handler handler) {
        this.handler = handler;
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPreExecute();
            }
        });
        new Thread("AsyncTask") {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when this runnable runs, so a cancel made after
                        // doInBackground returned still sends the result to onCancelled.
                        if (isCancelled()) {
                            onCancelled(result);
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        }.start();
    }

    @SafeVarargs
    public final void publishProgress(final Progress... values) {
        // Once cancelled, further progress is dropped before it is posted.
        if (isCancelled()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    /**
     * Asks the task to stop; {@link #doInBackground} sees it through {@link #isCancelled()}.
     */
    public final void cancel() {
        cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onProgressUpdate(final Progress... values) {
    }

    public void onPostExecute(final Result result) {
    }

    public void onCancelled(final Result result) {
    }
}
