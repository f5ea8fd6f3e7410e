/*
 * Stand-in for the Google Drive Android API (play-services-drive), which is no longer served and
 * whose server is gone: a small Drive kept in a folder on this machine (see Drive.java).
 */
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The Drive app's file picker is not part of this replacement: asking for it fails.
 */
public class DriveClient {

    DriveClient() {
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        return Tasks.forException(new UnsupportedOperationException("No Drive file picker here"));
    }
}
