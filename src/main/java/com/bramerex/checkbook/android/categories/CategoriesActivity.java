package com.bramerex.checkbook.android.categories;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.database.DBController;
import com.bramerex.checkbook.android.password.PasswordActivity;

/**
 * The categories: add, rename with a tap, delete with a long press, or delete them all.
 */
public class CategoriesActivity extends PasswordActivity {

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
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{DBController.COLUMN_CATEGORY}, new int[]{android.R.id.text1}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> editCategory(id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            dataBase.deleteCategory(id);
            loadCategories();
            return true;
        });
        loadCategories();
    }

    private void loadCategories() {
        // changeCursor closes the list's previous cursor.
        adapter.changeCursor(dataBase.getCursorAllCategories());
    }

    /**
     * Adds a category when id is -1, otherwise renames it. An empty or existing name is refused.
     */
    private void editCategory(long id) {
        final EditText input = new EditText(this);
        if (id != -1)
            input.setText(dataBase.getCategory(id));
        new AlertDialog.Builder(this).setTitle(R.string.category).setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String category = input.getText().toString().trim();
                    if (category.isEmpty() || dataBase.categoryListContains(category)) {
                        Toast.makeText(this, R.string.name_empty_or_exists, Toast.LENGTH_LONG).show();
                    } else if (id == -1) {
                        dataBase.insertCategory(category);
                    } else {
                        dataBase.updateCategory(category, id);
                    }
                    loadCategories();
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
            editCategory(-1);
        } else if (id == R.id.action_delete_all) {
            new AlertDialog.Builder(this).setMessage(R.string.are_you_sure_want_delete_all)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dataBase.deleteAllCategories();
                        loadCategories();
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
