/*
 * Base for activities that need Drive. On start it signs in, reusing the last account if that
 * account already holds the file and app-folder scopes and opening the sign-in screen otherwise.
 * It then builds both Drive clients and calls onDriveClientReady. onActivityResult handles both
 * the sign-in result and the Drive picker's result. pickTextFile and pickFolder return a task that
 * the picker's result completes later through the single pending TaskCompletionSource. Until
 * onDriveClientReady runs, both client getters return null, so subclasses should use them, and the
 * pickers, only from then on.
 */
package com.bramerex.checkbook.android.backupRestore.googleDrive;

import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.bramerex.checkbook.android.password.PasswordActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Base activity that signs in when it starts without Drive clients and calls onDriveClientReady
 * once both Drive clients are set.
 */
public abstract class GoogleClientActivity extends PasswordActivity {
    /**
     * Request codes that onActivityResult uses to tell the sign-in result from the picker result.
     */
    protected static final int REQUEST_CODE_SIGN_IN = 0;
    protected static final int REQUEST_CODE_OPEN_ITEM = 1;
    private static final String TAG = "BaseDriveActivity";
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;
    /**
     * Pending result for the latest picker launch; each pickItem call replaces it.
     */
    private TaskCompletionSource<DriveId> mOpenItemTaskSource;

    @Override
    public void onStart() {
        super.onStart();
        // Returning to the activity, from the picker or the sign-in screen, keeps the clients
        // already set, so onDriveClientReady runs once.
        if (mDriveClient == null)
            signIn();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // A cancelled or failed sign-in screen closes the activity without building the
                // clients.
                if (resultCode != RESULT_OK) {
                    Log.e(TAG, "Sign-in failed.");
                    finish();
                    return;
                }

                // The account is read from the returned intent rather than from
                // getLastSignedInAccount.
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful()) {
                    // onStart may already have set the clients from the account just signed in.
                    if (mDriveClient == null)
                        initializeDriveClient(getAccountTask.getResult());
                } else {
                    Log.e(TAG, "Sign-in failed.");
                    finish();
                }
                break;
            case REQUEST_CODE_OPEN_ITEM:
                if (resultCode == RESULT_OK) {
                    DriveId driveId = data.getParcelableExtra("response_drive_id");
                    // Completes the task returned by the latest pickItem call. A recreated activity
                    // has no pending pick, and the result is dropped.
                    if (mOpenItemTaskSource != null)
                        mOpenItemTaskSource.setResult(driveId);
                } else if (mOpenItemTaskSource != null) {
                    // Any result other than OK, including the user backing out of the picker,
                    // fails the pending task.
                    mOpenItemTaskSource.setException(new RuntimeException("Unable to open file"));
                }
                break;
        }
    }

    /**
     * Start user authentication.
     */
    protected void signIn() {
        // Both scopes must be granted for the stored account to be reused. For example, an account
        // with only the file scope goes through the sign-in screen again.
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount);
        } else {
            // Requests the same two scopes the check above requires.
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
            // The result arrives in onActivityResult under REQUEST_CODE_SIGN_IN.
            startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }
    }

    /**
     * Continues the sign-in process, initializing the Drive clients with the current
     * user's account.
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        // Both clients are set before onDriveClientReady runs, so the subclass can use either
        // getter there.
        mDriveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        onDriveClientReady();
    }

    protected Task<DriveId> pickTextFile() {
        OpenFileActivityOptions openFileActivityOptions = new OpenFileActivityOptions.Builder()
                .setSelectionFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain"))
                .setActivityTitle("Select File")
                .build();
        return pickItem(openFileActivityOptions);
    }

    protected Task<DriveId> pickFolder(){
        OpenFileActivityOptions openFileActivityOptions = new OpenFileActivityOptions.Builder()
                .setSelectionFilter(Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"))
                .setActivityTitle("Select Folder")
                .build();
        return pickItem(openFileActivityOptions);
    }

    private Task<DriveId> pickItem(OpenFileActivityOptions openFileActivityOptions) {
        // Created before the launch, so both the picker's result and a failure to get the intent
        // sender have a task to complete.
        mOpenItemTaskSource = new TaskCompletionSource<>();
        getDriveClient()
                .newOpenFileActivityIntentSender(openFileActivityOptions)
                .continueWith((Continuation<IntentSender, Void>) task -> {
                    // The picker's result comes back through onActivityResult under
                    // REQUEST_CODE_OPEN_ITEM.
                    startIntentSenderForResult(
                            task.getResult(), REQUEST_CODE_OPEN_ITEM, null, 0, 0, 0);
                    return null;
                })
                .addOnFailureListener(mOpenItemTaskSource::trySetException);
        return mOpenItemTaskSource.getTask();
    }

    /**
     * Called after the user has signed in and the Drive client has been initialized.
     */
    protected abstract void onDriveClientReady();

    protected void showMessage(String message) {
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }

    protected DriveClient getDriveClient() {
        return mDriveClient;
    }

    protected DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }
}
