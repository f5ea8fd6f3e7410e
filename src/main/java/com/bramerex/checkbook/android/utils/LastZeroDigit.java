package com.bramerex.checkbook.android.utils;

import android.content.Context;

import java.util.regex.Pattern;

public class LastZeroDigit {

    public static Pattern getPattern(Context context) {
        // Compiled on each call with the separator of the stored locale. It matches a value whose
        // two decimals end in zero, such as "12.50".
        return Pattern.compile("[0-9]{0,"+(DecimalDigitsInputFilter.digitsBeforeZero)+"}(" + NumberUtil.getMoneyDecimal(context) + "[0-9][0])");
    }
}
