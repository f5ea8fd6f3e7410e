/*
 * Accepts an edit only if the resulting text is made solely of digits, commas and dots and is at
 * most 17 characters long.
 */
package com.bramerex.checkbook.android.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class DecimalDigitsFilterThousandSeparator implements InputFilter {

    private final Pattern mPattern;

    public DecimalDigitsFilterThousandSeparator() {
        mPattern = Pattern.compile("[\\d,.]{0,17}");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        // Checks the whole text as it would read after the edit, not just the inserted piece.
        CharSequence newVal = TextUtils.concat(dest.subSequence(0, dstart), source.subSequence(start, end), dest.subSequence(dend, dest.length()));
        if (!mPattern.matcher(newVal).matches()) {
            return "";
        }
        return null;
    }
}
