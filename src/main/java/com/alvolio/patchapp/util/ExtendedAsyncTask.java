package com.alvolio.patchapp.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * AsyncTask that carries the Context it was built with. before runs on the UI thread first,
 * doCheckedInBackground runs on the worker thread, then after receives its result, or handleError
 * receives the exception it threw.
 */
public abstract class ExtendedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Context context;
    private Exception error;

    public ExtendedAsyncTask(Context context) {
        this.context = context;
    }

    protected void before(Context context) {
    }

    protected abstract Result doCheckedInBackground(Context context, Params... params) throws Exception;

    protected abstract void after(Context context, Result result);

    protected abstract void handleError(Context context, Exception e);

    @Override
    protected final void onPreExecute() {
        before(context);
    }

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doCheckedInBackground(context, params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (error != null) {
            handleError(context, error);
        } else {
            after(context, result);
        }
    }
}
