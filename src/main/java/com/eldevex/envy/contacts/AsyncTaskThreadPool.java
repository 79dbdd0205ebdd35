package com.eldevex.envy.contacts;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs AsyncTaskEx jobs on its own thread pool and keeps track of them, so that all of them can be
 * cancelled at once. Use it from the UI thread.
 */
public class AsyncTaskThreadPool {

    private final ThreadPoolExecutor mExecutor;
    private final ArrayList<AsyncTaskEx<?, ?, ?>> mTasks = new ArrayList<>();

    public AsyncTaskThreadPool(int corePoolSize, int maximumPoolSize, int keepAliveSeconds) {
        mExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Queues the task, without parameters: its doInBackground gets null. (An empty array would be
     * created as Object[], which the task's own parameter type rejects.)
     */
    @SuppressWarnings("unchecked")
    public <Params> void executeAsyncTask(AsyncTaskEx<Params, ?, ?> task) {
        // Finished tasks need no cancelling later
        Iterator<AsyncTaskEx<?, ?, ?>> iterator = mTasks.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getStatus() == AsyncTask.Status.FINISHED) {
                iterator.remove();
            }
        }
        mTasks.add(task);
        task.executeOnExecutor(mExecutor, (Params[]) null);
    }

    /**
     * Cancels every task started here, queued or running. A queued task then never runs.
     */
    public void cancelAllTasks(boolean mayInterruptIfRunning) {
        for (AsyncTaskEx<?, ?, ?> task : mTasks) {
            task.cancel(mayInterruptIfRunning);
        }
        mTasks.clear();
    }
}
