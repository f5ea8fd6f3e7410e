package com.bramerex.checkbook.android;

import android.app.Application;

import com.bramerex.checkbook.android.backupRestore.SimpleJobCreator;
import com.evernote.android.job.JobManager;

/**
 * Starts android-job with the app's job creator, so that scheduled backups find their jobs.
 */
public class CheckbookApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JobManager.create(this).addJobCreator(new SimpleJobCreator());
    }
}
