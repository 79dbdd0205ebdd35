package com.eldevex.envy.contacts;

import android.os.AsyncTask;

/**
 * A background job for AsyncTaskThreadPool. It is an AsyncTask, so doInBackground runs on a pool
 * thread and onPostExecute on the UI thread, and a cancelled task gets onCancelled instead of
 * onPostExecute.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
