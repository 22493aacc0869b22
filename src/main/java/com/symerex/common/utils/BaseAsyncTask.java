package com.symerex.common.utils;

import android.os.AsyncTask;

/**
 * AsyncTask base of the app's background tasks. fireOnExecute runs the task on
 * AsyncTask.THREAD_POOL_EXECUTOR: tasks block on each other (HttpUtil.doRequest waits on get()
 * from inside other tasks), which would deadlock on the default serial executor.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final void fireOnExecute(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
