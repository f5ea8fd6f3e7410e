/*
 * Mutable record of one automatic backup job's settings, kept per job tag in a map that the
 * settings screen reads, edits through these setters and saves back; switching it off also clears
 * its job id.
 */
package com.bramerex.checkbook.android.backupRestore;

import java.util.Calendar;

/**
 * Class that stores the different service options.
 *
 */
public class BackupJobData {
	private boolean isON = false;
	private boolean network = false;
	private boolean notify = false;

	private int jobID = -1;
    /**
     * 100 marks a periodic job and any other value a one-time delayed job, so a new record starts
     * as one-time.
     */
    private int type = 101;
	/**
	 * Both options are spinner positions, so a new record preselects the third entry of each list.
	 */
	private int oneTimeOption = 2;
	private int periodicOption = 2;
	private Calendar lastBackupCal = null;

	private String folder = "";
	private String file = "";

	//Getters And Setters
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	int getPeriodicOption() {
		return periodicOption;
	}

	void setPeriodicOption(int periodicOption) {
		this.periodicOption = periodicOption;
	}

	int getDelayOption() {
		return oneTimeOption;
	}

	void setDelayOption(int delayOption) {
		this.oneTimeOption = delayOption;
	}

	String getFolder() {
		return folder;
	}

	void setFolder(String folder) {
		this.folder = folder;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	void setLastBackupDate(Calendar cal) {
		this.lastBackupCal = cal;
	}

	public void setJobID(int jobID) {
		this.jobID = jobID;
	}

	boolean isNetwork() {
		return network;
	}

	void setNetwork(boolean network) {
		this.network = network;
	}

	boolean isNotify() {
		return notify;
	}

	void setNotify(boolean notify) {
		this.notify = notify;
	}

	Calendar getLastBackupCal() {
		return lastBackupCal;
	}

	public int getJobID() {
		return jobID;
	}

	public boolean isON() {
		return isON;
	}

	void setON(boolean isON){
		this.isON = isON;
		// Turning the job off resets jobID to -1, whatever id it held.
		if (!this.isON){
			this.jobID = -1;
		}
	}
}
