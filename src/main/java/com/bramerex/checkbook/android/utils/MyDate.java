/*
 * Counts whole days elapsed since a millisecond timestamp; a zero timestamp counts as zero days.
 */
package com.bramerex.checkbook.android.utils;

import java.util.Calendar;

public class MyDate{

    public static int getDaysUsed(Long date) {
        if(date==0L) return 0;
        Long millis =  Calendar.getInstance().getTimeInMillis()-date;
        return LongToInt.convert(millis/ (1000*60*60*24));
    }

}
