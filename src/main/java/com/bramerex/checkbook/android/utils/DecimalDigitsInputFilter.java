/*
 * Limits a money field to at most 11 integer digits, then optionally the stored locale's decimal
 * separator and up to two decimals; edits that would produce anything else are dropped.
 */
package com.bramerex.checkbook.android.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter {

    static final int digitsBeforeZero=11;

    private final Pattern mPattern;

    public DecimalDigitsInputFilter(Context context) {
        String decimal=NumberUtil.getMoneyDecimal(context);
        // With a dot separator, "12345.6" and "12." pass while "1.234" or twelve digits fail;
        // getMoneyDecimal supplies the dot already escaped for the regex.
        mPattern = Pattern.compile("[0-9]{0,"+(digitsBeforeZero)+"}((" + decimal + "[0-9]{0,2})?)||(" + decimal + ")?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        CharSequence newVal = TextUtils.concat(dest.subSequence(0, dstart), source.subSequence(start, end), dest.subSequence(dend, dest.length()));
        Matcher matcher = mPattern.matcher(newVal);
        if (matcher.matches()) {
            // Returning null keeps the edit as typed, while the empty string below discards it.
            return null;
        }else {
            return "";
        }
    }
}
