/*
 * An EditText that moves a collapsed cursor to the end of its text whenever the selection changes,
 * so typing and deleting always happen at the end.
 */
package com.bramerex.checkbook.android.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextAlwaysLast extends AppCompatEditText {

    public EditTextAlwaysLast(Context context) {
        super(context);
    }

    public EditTextAlwaysLast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextAlwaysLast(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Keep the cursor at the end of the text unless a range is selected
        if (selStart == selEnd) {
            setSelection(getText().length());
        }
        // The superclass still receives the original positions, not the end position just set.
        super.onSelectionChanged(selStart, selEnd);
    }
}
