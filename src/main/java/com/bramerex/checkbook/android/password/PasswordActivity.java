package com.bramerex.checkbook.android.password;

import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;

/**
 * Base of every screen. While a password is stored, it is asked for before the screen can be
 * used, once each time the app comes to the front.
 */
public class PasswordActivity extends AppCompatActivity {

    /**
     * Screens of the app that are started; none means the app went to the back.
     */
    private static int startedScreens = 0;
    private static boolean unlocked = false;

    @Override
    protected void onStart() {
        super.onStart();
        startedScreens++;
        DBController dbController = DBController.getInstance(this);
        dbController.openDB();
        if (!unlocked && !dbController.getColumnGeneral(DBController.COLUMN_SECPIN).contentEquals("-1"))
            askPassword();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--startedScreens == 0)
            unlocked = false;
    }

    /**
     * Called after a password was added, so that the screen that set it stays open.
     */
    protected static void setUnlocked() {
        unlocked = true;
    }

    private void askPassword() {
        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.enter_password)
                .setView(passwordInput)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    DBController dbController = DBController.getInstance(this);
                    dbController.openDB();
                    if (passwordInput.getText().toString().contentEquals(dbController.getColumnGeneral(DBController.COLUMN_SECPIN))) {
                        unlocked = true;
                    } else {
                        Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                        askPassword();
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> finishAffinity())
                .show();
    }
}
