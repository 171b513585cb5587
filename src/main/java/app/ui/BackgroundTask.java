/*
 * Status goes from PENDING to RUNNING in execute, and to FINISHED on the main thread once the work
 * is done. A task can be executed only once. All tasks share one thread pool. An exception thrown
 * by doInBackground stays on the worker thread, so onPostExecute never runs and the status stays
 * RUNNING.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread between onPreExecute and onPostExecute, which run on the
 * main thread, in the manner of AsyncTask. A task cancelled before or during its work skips
 * onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * The cached pool makes threads as needed, so tasks run side by side and none waits for
     * another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public TaskStatus getStatus() {
        return status;
    }

    /**
     * Only sets the flag; a doInBackground already running goes on to its end. Returns true unless
     * the task has finished.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return status != TaskStatus.FINISHED;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("Cannot execute task: " + status);
        }
        status = TaskStatus.RUNNING;
        // Runs on the thread that called execute, before the work is queued.
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked once, before the work starts.
                final Result result = cancelled ? null : doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // FINISHED is set even for a cancelled task, which just skips
                        // onPostExecute.
                        status = TaskStatus.FINISHED;
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    @SuppressWarnings("unchecked")
    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
