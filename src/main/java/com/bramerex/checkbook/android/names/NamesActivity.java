package com.bramerex.checkbook.android.names;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.password.PasswordActivity;

import java.util.HashMap;

/**
 * The payees with their category: add, edit with a tap, delete with a long press, or delete them
 * all.
 */
public class NamesActivity extends PasswordActivity {

    private DBController dataBase;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        dataBase = DBController.getInstance(this);
        dataBase.openDB();
        ListView listView = findViewById(R.id.listView);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{DBController.COLUMN_PAYEE, DBController.COLUMN_CATEGORY},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> editPayee(id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            dataBase.deletePayee(id);
            loadPayees();
            return true;
        });
        loadPayees();
    }

    private void loadPayees() {
        // changeCursor closes the list's previous cursor.
        adapter.changeCursor(dataBase.getCursorAllPayees());
    }

    /**
     * Adds a payee when id is -1, otherwise edits it. The category is optional; an empty or
     * existing name is refused.
     */
    private void editPayee(long id) {
        final EditText payeeInput = new EditText(this);
        final EditText categoryInput = new EditText(this);
        payeeInput.setHint(R.string.name);
        categoryInput.setHint(R.string.category);
        if (id != -1) {
            HashMap<String, String> payee = dataBase.getPayee(id);
            payeeInput.setText(payee.get(DBController.COLUMN_PAYEE));
            categoryInput.setText(payee.get(DBController.COLUMN_CATEGORY));
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(payeeInput);
        layout.addView(categoryInput);
        new AlertDialog.Builder(this).setTitle(R.string.name).setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String payee = payeeInput.getText().toString().trim();
                    String category = categoryInput.getText().toString().trim();
                    boolean renamed = id == -1 || !payee.equalsIgnoreCase(dataBase.getPayee(id).get(DBController.COLUMN_PAYEE));
                    if (payee.isEmpty() || (renamed && dataBase.payeeListContains(payee))) {
                        Toast.makeText(this, R.string.name_empty_or_exists, Toast.LENGTH_LONG).show();
                    } else if (id == -1) {
                        dataBase.insertPayee(payee, category);
                    } else {
                        dataBase.updatePayee(payee, category, id);
                    }
                    loadPayees();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            editPayee(-1);
        } else if (id == R.id.action_delete_all) {
            new AlertDialog.Builder(this).setMessage(R.string.are_you_sure_want_delete_all)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dataBase.deleteAllPayees();
                        loadPayees();
                    })
                    .setNegativeButton(R.string.no, null).show();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
