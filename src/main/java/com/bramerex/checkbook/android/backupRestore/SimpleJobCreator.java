package com.bramerex.checkbook.android.backupRestore;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.bramerex.checkbook.android.backupRestore.dropbox.AutoBackupDropboxJob;
import com.bramerex.checkbook.android.backupRestore.googleDrive.AutoBackupDriveJob;
import com.bramerex.checkbook.android.backupRestore.sdCard.AutoBackupSDJob;

/**
 * JobCreator implementation.
 * 	Will return the job according to the TAG used.
 */
public class SimpleJobCreator implements JobCreator {
	/**
	 * Simple JobCreator.create method implementation.
	 * @param tag - TAG of the Job.
	 * @return A Job or null if the TAG is wrong.
     */
	@Override
	public Job create(String tag) {
		// The tag must not be null, because a switch on a null String throws NullPointerException.
		// An unknown tag yields null, so the cases must match the tags the activity accepts.
		switch (tag) {
			case "job_auto_backup_drive_tag":
				return new AutoBackupDriveJob();
			case "job_auto_backup_sd_tag":
				return new AutoBackupSDJob();
			case "job_auto_backup_dropbox_tag":
				return new AutoBackupDropboxJob();
		}
		return null;
	}
}
