/*
 * Builds Drive clients outside an activity from the last signed-in account, for the helper classes
 * that chain Drive calls. It never opens a sign-in screen itself. The client getters return null
 * until initializeDriveClientWithLastAccount has returned true. It also offers silent sign-in and
 * access revocation built with the same file and app-folder scopes.
 */
package com.bramerex.checkbook.android.backupRestore.googleDrive;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class GoogleClientFactory {

    /**
     * Used for the account lookup, client creation and toasts.
     */
    private Context appContext;
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;

    public GoogleClientFactory(Context context) {
        appContext = context;
    }

    private GoogleSignInClient getGoogleSignInClient() {
        // Same scopes that GoogleClientActivity requests, so an account signed in there passes the
        // check in getLastGoogleSignInAccount.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build();
        return GoogleSignIn.getClient(appContext, signInOptions);
    }

    private GoogleSignInAccount getLastGoogleSignInAccount() {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(appContext);
        // Returns null, not an account with fewer scopes, when either scope is missing; for
        // example, an account granted only the file scope yields null.
        if (lastSignedInAccount != null && lastSignedInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            return lastSignedInAccount;
        }
        return null;
    }

    /**
     * Returns false and leaves both clients null when no qualifying account exists; the helpers
     * report that case through their failure callback.
     */
    public boolean initializeDriveClientWithLastAccount() {
        GoogleSignInAccount lastSignedInAccount = getLastGoogleSignInAccount();
        if (lastSignedInAccount != null) {
            initializeDriveClient(lastSignedInAccount);
            return true;
        }
        return false;
    }

    /**
     * Revokes the app's grant through a sign-in client built with the same scopes.
     */
    public Task<Void> revokeAccess() {
        return getGoogleSignInClient().revokeAccess();
    }

    /**
     * When successfully signed in, use to initialize drive clients.
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        mDriveClient = Drive.getDriveClient(appContext, signInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(appContext, signInAccount);
    }

    public DriveClient getDriveClient() {
        return mDriveClient;
    }

    public DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }

    /**
     * Signs in without showing UI; the returned task fails if the user has to interact.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInClient googleSignInClient = getGoogleSignInClient();
        return googleSignInClient.silentSignIn();
    }

    protected void showMessage(String message) {
        Toast.makeText(appContext,message, Toast.LENGTH_LONG).show();
    }
}
