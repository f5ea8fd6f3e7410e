/*
 * Checks the stored map of automatic backup jobs and how SimpleJobManager turns it into job
 * requests. The map starts with three entries, all off and of type DELAY. After edits are saved
 * back, each scheduling pass picks up only enabled entries of its own type. An unknown periodic
 * option is rejected.
 */
package com.bramerex.checkbook.android.backupRestore;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;

import com.bramerex.checkbook.android.database.DBController;
import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SimpleJobManagerTest {

    private DBController db;

    @Before
    public void setUp() throws Exception {
        reset();
        db = db();
    }

    @Test
    public void jobsHashStartsWithThreeJobsOff() {
        HashMap<String, BackupJobData> hash = db.getJobsHash();
        // A fresh install holds three job entries, none enabled.
        assertEquals(3, hash.size());
        for (BackupJobData data : hash.values()) {
            assertFalse(data.isON());
            assertEquals(SimpleJobManager.DELAY, data.getType());
        }
    }

    @Test
    public void onlyEnabledJobsOfTheirKindAreScheduled() {
        HashMap<String, BackupJobData> hash = db.getJobsHash();
        // The sd entry is enabled and keeps its DELAY type; dropbox is enabled and switched to
        // PERIODIC; drive stays off.
        hash.get("job_auto_backup_sd_tag").setON(true);
        BackupJobData dropbox = hash.get("job_auto_backup_dropbox_tag");
        dropbox.setON(true);
        dropbox.setType(SimpleJobManager.PERIODIC);
        // The edits are saved back, because the scheduling calls below read the stored map rather
        // than this instance.
        db.saveJobsHash(hash);

        SimpleJobManager.scheduleOneTimeJobAllTags(context());
        // The one-time pass schedules the sd job but skips dropbox, whose type is PERIODIC.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("job_auto_backup_sd_tag").size());
        assertTrue(JobManager.instance().getAllJobRequestsForTag("job_auto_backup_dropbox_tag").isEmpty());

        SimpleJobManager.schedulePeriodicJobAllTags(context());
        // The periodic pass schedules dropbox as a periodic request; drive, still off, gets
        // nothing.
        assertTrue(JobManager.instance().getAllJobRequestsForTag("job_auto_backup_dropbox_tag").iterator().next().isPeriodic());
        assertTrue(JobManager.instance().getAllJobRequestsForTag("job_auto_backup_drive_tag").isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownIntervalIsRefused() {
        BackupJobData data = new BackupJobData();
        // 4 is not an accepted periodic option, so schedulePeriodicJob is expected to throw
        // IllegalArgumentException.
        data.setPeriodicOption(4);
        SimpleJobManager.schedulePeriodicJob("job_auto_backup_sd_tag", data);
    }
}
