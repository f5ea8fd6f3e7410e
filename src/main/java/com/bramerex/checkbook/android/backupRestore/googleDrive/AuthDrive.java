/*
 * Reports success to the caller and closes once sign-in has set both Drive clients.
 */
package com.bramerex.checkbook.android.backupRestore.googleDrive;

import android.app.Activity;

public class AuthDrive extends GoogleClientActivity {

    @Override
    protected void onDriveClientReady() {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
