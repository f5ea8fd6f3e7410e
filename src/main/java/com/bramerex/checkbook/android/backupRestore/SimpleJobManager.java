/*
 * Turns stored backup settings (BackupJobData) into android-job JobRequests. The two AllTags
 * methods read the jobs map from DBController and keep only entries that are switched on and of
 * the matching type. Each kept entry goes to scheduleOneTimeJob or schedulePeriodicJob, which turn
 * its option code into a time window or an interval and pass it to a private builder. Both
 * builders attach the same network rule and a NOTIFY_STATUS_BAR extra, and replace any pending
 * request with the same tag.
 */
package com.bramerex.checkbook.android.backupRestore;

import android.content.Context;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.bramerex.checkbook.android.database.DBController;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class SimpleJobManager {

    /**
     * Extras key for the notify flag; AutoBackupDropboxJob reads it back with a default of false.
     */
    public static final String NOTIFY_STATUS_BAR = "notify_status_bar";

    /**
     * Delay option codes matched against getDelayOption; their values overlap with the periodic
     * codes below, so a code only has meaning alongside the getter that produced it.
     */
    private static final int IMMEDIATELY = 0;
    private static final int MINUTE1 = 1;
    static final int MINUTES5 = 2;
    private static final int MINUTES15 = 3;
    private static final int MINUTES30 = 4;

    private static final int EVERY_6_HOURS = 0;
    private static final int EVERY_12_HOURS = 1;
    static final int DAILY = 2;
    private static final int WEEKLY = 3;

    /**
     * Type codes compared with getType to choose which scheduler an entry goes to.
     */
    static final int PERIODIC = 100;
    static final int DELAY = 101;

    private SimpleJobManager() {
        //no instance
    }

    /**
     * Maps the delay option to an execution window: for MINUTES5, startMs = 300,000 ms and endMs =
     * 305,000 ms. IMMEDIATELY still uses a window of 1,000 to 3,000 ms. An unknown option throws
     * IllegalArgumentException before anything is scheduled.
     */
    static int scheduleOneTimeJob(String tag, BackupJobData jobData) {
        long startMs, endMs, flex;
        int oneTimeOption = jobData.getDelayOption();
        if (oneTimeOption == IMMEDIATELY) {
            startMs = TimeUnit.SECONDS.toMillis(1);
            flex = TimeUnit.SECONDS.toMillis(2);

            endMs = startMs + flex;
        } else if (oneTimeOption == MINUTE1) {
            startMs = TimeUnit.MINUTES.toMillis(1);
            flex = TimeUnit.SECONDS.toMillis(5);

            endMs = startMs + flex;
        } else if (oneTimeOption == MINUTES5) {
            startMs = TimeUnit.MINUTES.toMillis(5);
            flex = TimeUnit.SECONDS.toMillis(5);

            endMs = startMs + flex;
        } else if (oneTimeOption == MINUTES15) {
            startMs = TimeUnit.MINUTES.toMillis(15);
            flex = TimeUnit.SECONDS.toMillis(5);

            endMs = startMs + flex;
        } else if (oneTimeOption == MINUTES30) {
            startMs = TimeUnit.MINUTES.toMillis(30);
            flex = TimeUnit.SECONDS.toMillis(5);

            endMs = startMs + flex;
        } else {
            throw new IllegalArgumentException("Invalid argument 'oneTimeOption'.");
        }

        // Returns the job id from schedule(), which cancelJob(int) accepts.
        return scheduleOneTimeJob(tag, jobData.isNetwork(), jobData.isNotify(), startMs, endMs);
    }

    /**
     * setRequirementsEnforced(true) holds the job back until the network rule is met.
     * setUpdateCurrent(true) makes a new request replace an existing one with this tag instead of
     * adding a second.
     */
    private static int scheduleOneTimeJob(String tag, boolean isNetwork, boolean isNotify, long startMs, long endMs) {
        return new JobRequest.Builder(tag)
                .setExecutionWindow(startMs, endMs)
                .setRequiredNetworkType(getNetworkType(isNetwork))
                .setRequirementsEnforced(true)
                .setExtras(getExtrasNotify(isNotify))
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    /**
     * Maps the periodic option to an interval with a 5 minute flex. DAILY gives an interval of
     * 86,400,000 ms and a flex of 300,000 ms, and unknown options throw IllegalArgumentException.
     */
    static int schedulePeriodicJob(String tag, BackupJobData jobData) {
        long intervalMs, flex;
        int periodicOption = jobData.getPeriodicOption();
        if (periodicOption == EVERY_6_HOURS) {
            intervalMs = TimeUnit.HOURS.toMillis(6);
            flex = TimeUnit.MINUTES.toMillis(5);
        } else if (periodicOption == EVERY_12_HOURS) {
            intervalMs = TimeUnit.HOURS.toMillis(12);
            flex = TimeUnit.MINUTES.toMillis(5);
        } else if (periodicOption == DAILY) {
            intervalMs = TimeUnit.DAYS.toMillis(1);
            flex = TimeUnit.MINUTES.toMillis(5);
        } else if (periodicOption == WEEKLY) {
            intervalMs = TimeUnit.DAYS.toMillis(7);
            flex = TimeUnit.MINUTES.toMillis(5);
        } else {
            throw new IllegalArgumentException("Invalid argument 'periodicOption'.");
        }

        return schedulePeriodicJob(tag, jobData.isNetwork(), jobData.isNotify(), intervalMs, flex);
    }

    private static int schedulePeriodicJob(String tag, boolean isNetwork, boolean isNotify, long intervalMs, long flex) {
        return new JobRequest.Builder(tag)
                .setPeriodic(intervalMs, flex)
                .setRequiredNetworkType(getNetworkType(isNetwork))
                .setRequirementsEnforced(true)
                .setExtras(getExtrasNotify(isNotify))
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    /**
     * The bundle travels with the request and comes back through Params.getExtras when the job
     * runs.
     */
    private static PersistableBundleCompat getExtrasNotify(boolean isNotify) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putBoolean(NOTIFY_STATUS_BAR, isNotify);
        return extras;
    }

    /**
     * CONNECTED when the setting asks for network; otherwise ANY, which sets no network condition.
     */
    private static JobRequest.NetworkType getNetworkType(boolean isNetwork) {
        return isNetwork ? JobRequest.NetworkType.CONNECTED : JobRequest.NetworkType.ANY;
    }

    public static void cancelJob(int jobId) {
        JobManager.instance().cancel(jobId);
    }

    /**
     * Cancels every request scheduled under this tag, one-off or periodic.
     */
    static void cancelJob(String jobTag) {
        JobManager.instance().cancelAllForTag(jobTag);
    }

    public static void cancelAllJobs() {
        JobManager.instance().cancelAll();
    }

    /**
     * Reads the whole jobs map, sets this tag's entry to the current time and writes the full map
     * back. The tag must already have an entry, because the lookup result is used without a check.
     */
    public static void saveLastBackupDateJob(String tag, Context context) {
        DBController dbController = DBController.getInstance(context);
        dbController.openDB();
        HashMap<String, BackupJobData> backupJobDataHashMap = dbController.getJobsHash();

        BackupJobData data = backupJobDataHashMap.get(tag);
        data.setLastBackupDate(Calendar.getInstance());
        backupJobDataHashMap.put(tag, data);

        dbController.saveJobsHash(backupJobDataHashMap);
    }

    public static void scheduleOneTimeJobAllTags(Context context) {
        DBController dbController = DBController.getInstance(context);
        dbController.openDB();
        HashMap<String, BackupJobData> backupJobDataHashMap = dbController.getJobsHash();

        // Each of these tags must have an entry in the map, since the lookup result is used
        // without a check. Nothing is cancelled here, so tags that are switched off keep any
        // requests they already had.
        String[] jobTags = new String[]{"job_auto_backup_sd_tag", "job_auto_backup_dropbox_tag", "job_auto_backup_drive_tag"};
        for (String job_tag : jobTags) {
            BackupJobData data = backupJobDataHashMap.get(job_tag);
            boolean onOff = data.isON();
            boolean once = data.getType() == DELAY;

            if (onOff && once) {
                scheduleOneTimeJob(job_tag, data);
            }
        }

    }

    /**
     * Mirror of scheduleOneTimeJobAllTags for entries typed PERIODIC, with the same tag list and
     * the same on/off filter.
     */
    static void schedulePeriodicJobAllTags(Context context) {

        DBController dbController = DBController.getInstance(context);
        dbController.openDB();
        HashMap<String, BackupJobData> backupJobDataHashMap = dbController.getJobsHash();

        String[] jobTags = new String[]{"job_auto_backup_sd_tag", "job_auto_backup_dropbox_tag", "job_auto_backup_drive_tag"};
        for (String job_tag : jobTags) {
            BackupJobData data = backupJobDataHashMap.get(job_tag);
            boolean onOff = data.isON();
            boolean periodic = data.getType() == PERIODIC;

            if (onOff && periodic) {
                schedulePeriodicJob(job_tag, data);
            }
        }

    }
}
