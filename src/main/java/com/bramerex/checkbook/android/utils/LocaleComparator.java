/*
 * Orders locales by country name as displayed in the device's default locale, using case-sensitive
 * string comparison.
 */
package com.bramerex.checkbook.android.utils;

import java.util.Comparator;
import java.util.Locale;

class LocaleComparator implements Comparator<Locale> {
        @Override
        public int compare(Locale lhs, Locale rhs) {
            return lhs.getDisplayCountry().compareTo(rhs.getDisplayCountry());
        }
    }
