/*
 * Builds currency, percent and plain number formats, and the decimal-separator fragment used in
 * the input filters' patterns, from a Locale kept as Gson JSON in the general column
 * "column_general_seven". Every format method opens the shared DBController and reads that Locale
 * afresh, so a changed setting takes effect on the next call. getAllLocaleCurrencies stands apart:
 * it lists device locales that have a currency, sorted by country name.
 */
package com.bramerex.checkbook.android.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.bramerex.checkbook.android.database.DBController;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

public class NumberUtil {

	public static NumberFormat getCurrencyFormat(Context context){
		DBController db = DBController.getInstance(context);
		db.openDB();
		return NumberFormat.getCurrencyInstance(new Gson().fromJson(db.getColumnGeneral("column_general_seven"),Locale.class));
	}

    public static NumberFormat getPercent(Context context){
        DBController db = DBController.getInstance(context);
        db.openDB();
        NumberFormat numberFormat=NumberFormat.getPercentInstance(new Gson().fromJson(db.getColumnGeneral("column_general_seven"),Locale.class));
        // Two fixed decimals, so 0.1234 formats as 12.34% in a US-style locale.
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        return numberFormat;
    }

    public static char getNumberChar(Context context){
        DBController db = DBController.getInstance(context);
        db.openDB();
        NumberFormat numberFormat=NumberFormat.getInstance(new Gson().fromJson(db.getColumnGeneral("column_general_seven"),Locale.class));
        if (numberFormat instanceof DecimalFormat) {
            DecimalFormatSymbols symbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
            // Returns the character a DecimalFormat pattern uses for a digit; '#' is the fallback
            // when the format is not a DecimalFormat.
            return symbols.getDigit();
        }
        return "#".charAt(0);
    }

    public static NumberFormat getNumberFormatDecimal(Context context, boolean decimal){
        DBController db = DBController.getInstance(context);
        db.openDB();
        Locale l=new Gson().fromJson(db.getColumnGeneral("column_general_seven"),Locale.class);
        NumberFormat numberFormat=NumberFormat.getInstance(l);
        if (numberFormat instanceof DecimalFormat) {
            DecimalFormatSymbols symbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
            // The decimal separator is narrowed to comma or dot: a comma monetary separator stays,
            // and any other character becomes '.', matching the regex fragment from
            // getMoneyDecimal.
            char decimalSeparator = symbols.getMonetaryDecimalSeparator();
            if(decimalSeparator==",".charAt(0)){
                symbols.setDecimalSeparator(decimalSeparator);
            }
            else {
                symbols.setDecimalSeparator(".".charAt(0));
            }
            ((DecimalFormat) numberFormat).setDecimalFormatSymbols(symbols);
        }
        // Fraction digits follow the locale's currency, for example two for a euro locale and none
        // for the Japanese yen.
        numberFormat.setMinimumFractionDigits(NumberFormat.getCurrencyInstance(l).getMinimumFractionDigits());
        numberFormat.setMaximumFractionDigits(NumberFormat.getCurrencyInstance(l).getMaximumFractionDigits());
        // The flag controls thousands grouping only; the separator choice above is unaffected.
        numberFormat.setGroupingUsed(decimal);
        return numberFormat;
    }


    public static NumberFormat getNumberFormatDecimal(Context context) {
        DBController db = DBController.getInstance(context);
        db.openDB();
        // The stored auto-decimal flag becomes the grouping flag of the overload above.
        boolean autoDecimal = db.isAutoDecimal();
        return getNumberFormatDecimal(context,autoDecimal);
    }


    /**
     * Returns a regular-expression fragment: a comma stays "," and anything else becomes a
     * backslash-escaped dot. The placeholder 'x' survives only when the format is not a
     * DecimalFormat, and it then yields the dot.
     */
    static String getMoneyDecimal(Context context){
        DBController db = DBController.getInstance(context);
        db.openDB();
        NumberFormat numberFormat=NumberFormat.getInstance(new Gson().fromJson(db.getColumnGeneral("column_general_seven"),Locale.class));
        char decimal="x".charAt(0);
        if (numberFormat instanceof DecimalFormat) {
            DecimalFormatSymbols symbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
            decimal = symbols.getMonetaryDecimalSeparator();
        }
        if(decimal==",".charAt(0)) return ",";
        else return "\\.";
    }


    public static ArrayList<Locale> getAllLocaleCurrencies(){
        Locale[] locs = Locale.getAvailableLocales();
        ArrayList<Locale> localesCurrency = new ArrayList<>();
        for(Locale loc : locs){
            // Currency.getInstance throws for locales without a supported country, such as
            // language-only ones, and returns null for regions without a currency; the empty catch
            // and the null check skip both cases.
            try {
                if(Currency.getInstance( loc ) != null){
                    // These locale codes are left out by exact string match even though they have
                    // a currency.
                    if(!loc.toString().contentEquals("lkt_US")&&!loc.toString().contentEquals("haw_US")&&!loc.toString().contentEquals("es_US")&&!loc.toString().contentEquals("en_US_POSIX")
                            &&!loc.toString().contentEquals("chr_US")&&!loc.toString().contentEquals("cy_GB")&&!loc.toString().contentEquals("gd_GB")&&!loc.toString().contentEquals("kw_GB")
                            &&!loc.toString().contentEquals("en_PR")) {
                        localesCurrency.add(loc);
                    }
                }
            } catch (Exception e){
            }
        }
        Collections.sort(localesCurrency, new LocaleComparator());
        return localesCurrency;
    }
}
