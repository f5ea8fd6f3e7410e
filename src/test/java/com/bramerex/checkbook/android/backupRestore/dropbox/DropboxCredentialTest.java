/*
 * Exercises the saved Dropbox credential that TinyDB keeps under dropbox-credential. One test
 * stores a credential with a refresh token, fetches the current account through
 * GetCurrentAccountTask, and checks that validation keeps the credential. The other stores an
 * empty access token with no refresh token and expects validation to drop it. Async tasks run
 * inline and the main looper is idled, so callbacks fire before the assertions.
 */
package com.bramerex.checkbook.android.backupRestore.dropbox;

import static com.bramerex.checkbook.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.users.FullAccount;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DropboxCredentialTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        reset();
        // Runnable::run as the executor makes AsyncTask work run synchronously on the calling
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Points the client factory's local folder property at a temporary directory before any
        // client is built.
        System.setProperty(DbxRequestConfigFactory.LOCAL_DROPBOX_FOLDER, folder.getRoot().getPath());
        db();
    }

    @Test
    public void storedCredentialReportsItsAccountAndIsKept() {
        new TinyDB(context()).putObject("dropbox-credential", new DbxCredential("access", -1L, "refresh", "key"));
        // A one-element array lets the anonymous callback hand its result back to the test.
        final FullAccount[] account = new FullAccount[1];
        new GetCurrentAccountTask(DropboxClientFactory.getDropboxClient(context()), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                account[0] = result;
            }

            @Override
            public void onError(Exception e) {
                // Any error from the request fails the test at once.
                fail(e.toString());
            }
        }).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // Dropbox account ids carry the dbid: prefix, so this proves a real account object came
        // back.
        assertTrue(account[0].getAccountId().startsWith("dbid:"));

        DropboxClientFactory.dropboxCredentialIsValid(context());
        // Validation posts its outcome, so the looper must run before the credential is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DropboxClientFactory.hasDropboxCredential(context()));
    }

    @Test
    public void refusedCredentialIsDroppedWhileOnline() {
        // An empty access token with a null refresh token is refused, and validation then removes
        // the stored credential.
        new TinyDB(context()).putObject("dropbox-credential", new DbxCredential("", -1L, null, "key"));
        DropboxClientFactory.dropboxCredentialIsValid(context());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DropboxClientFactory.hasDropboxCredential(context()));
    }
}
