/*
 * Fetches the current Dropbox account on a background thread and reports the result to a Callback
 * on the main thread.
 */
package com.bramerex.checkbook.android.backupRestore.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards; a non-null
     * value selects onError.
     */
    private Exception mException;

    GetCurrentAccountTask(DbxClientV2 mDbxClient, Callback mCallback) {
        this.mDbxClient = mDbxClient;
        this.mCallback = mCallback;
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        super.onPostExecute(account);

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onComplete(account);
        }
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return mDbxClient.users().getCurrentAccount();
        } catch (DbxException e) {
            mException = e;
            return null;
        }
    }

    public interface Callback {
        void onComplete(FullAccount result);

        void onError(Exception e);
    }
}
