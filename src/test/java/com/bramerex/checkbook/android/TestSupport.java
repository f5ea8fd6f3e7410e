package com.bramerex.checkbook.android;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.bramerex.checkbook.android.backupRestore.dropbox.DropboxClientFactory;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.main.MainActivity;
import com.bramerex.checkbook.android.password.PasswordActivity;
import com.bramerex.checkbook.android.tinyDB.TinyDB;
import com.bramerex.checkbook.android.transactions.TransactionHelper;
import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.google.android.gms.auth.api.signin.internal.Storage;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Test helpers: a fresh database for each test, and accounts and transactions made through the
 * app's own code.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the per-process singletons that outlive a Robolectric test.
     */
    public static void reset() throws Exception {
        setStatic(DBController.class, "sInstance", null);
        setStatic(PasswordActivity.class, "startedScreens", 0);
        setStatic(PasswordActivity.class, "unlocked", false);
        setStatic(Class.forName("com.bramerex.checkbook.android.backupRestore.dropbox.DbxRequestConfigFactory"), "sDbxRequestConfig", null);
        setStatic(DropboxClientFactory.class, "sDbxClient", null);
        // play-services-auth keeps the signed-in account in two singletons.
        setStatic(Storage.class, "zab", null);
        setStatic(Class.forName("com.google.android.gms.auth.api.signin.internal.zbn"), "zbd", null);
        // JobManager, its platform proxies and FileProvider keep the first test's context: start
        // them again as the app does.
        setStatic(JobManager.class, "instance", null);
        for (JobApi api : JobApi.values())
            api.invalidateCachedProxy();
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        ((CheckbookApplication) context()).onCreate();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * An open database with its general settings row, as MainActivity's first start leaves it.
     */
    public static DBController db() {
        DBController db = DBController.getInstance(context());
        db.openDB();
        try {
            db.getColumnGeneral(DBController.COLUMN_SECPIN);
        } catch (RuntimeException empty) {
            db.insertGeneralSettings();
            new TinyDB(context()).putString("firstUseDate", String.valueOf(System.currentTimeMillis()));
        }
        return db;
    }

    /**
     * Starts the app as its launcher does: the first start creates the settings and starts the
     * trial.
     */
    public static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static int account(String name) {
        int id = db().addAccount(name);
        if (new TinyDB(context()).getInt("currentAccount", -1) == -1)
            new TinyDB(context()).putInt("currentAccount", id);
        return id;
    }

    /**
     * Adds a transaction as MainActivity does with TransactionAddActivity's result; a positive
     * amount is a deposit.
     */
    public static String add(int account, double amount, String date, String payee, boolean cleared) {
        return TransactionHelper.add(context(), transaction(amount, date, payee, cleared), account);
    }

    /**
     * The first view of a type under root, as found in a dialog built in code.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static Intent transaction(double amount, String date, String payee, boolean cleared) {
        return new Intent().putExtra("money", String.valueOf(Math.abs(amount)))
                .putExtra("expense", amount >= 0).putExtra("cleared", cleared)
                .putExtra("date", date).putExtra("payee", payee).putExtra("category", "Food")
                .putExtra("check", "").putExtra("note", "");
    }
}
