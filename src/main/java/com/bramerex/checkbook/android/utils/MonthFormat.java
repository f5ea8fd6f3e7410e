package com.bramerex.checkbook.android.utils;

import android.content.Context;

import java.text.DateFormatSymbols;

public class MonthFormat {

    /**
     * The short name of a month from 1 to 12 in the app's locale, as in "Dec 17, 2026".
     */
    public static String ToString(Context context, int month) {
        return new DateFormatSymbols(context.getResources().getConfiguration().locale).getShortMonths()[month - 1];
    }
}
