package com.bramerex.checkbook.android.utils;

public class LongToInt {

    /**
     * Throws ArithmeticException when the value does not fit in an int.
     */
    public static int convert(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
            throw new ArithmeticException("Value out of int range: " + value);
        return (int) value;
    }
}
