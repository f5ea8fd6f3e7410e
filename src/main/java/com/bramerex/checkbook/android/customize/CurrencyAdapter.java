/*
 * Formats each locale in the list as one row reading "country (language) - currency code symbol"
 * for a single-choice list. Recycled row views keep a holder in their tag, so the text view is
 * looked up only when a row is first inflated.
 */
package com.bramerex.checkbook.android.customize;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

class CurrencyAdapter extends ArrayAdapter<Locale> {

    private int layout;
    private ArrayList<Locale> locales;
    private final LayoutInflater inflater;

    CurrencyAdapter(Activity activity, int layout, ArrayList<Locale> locales) {
        super(activity, layout, locales);
        this.layout = layout;
        this.locales = locales;
        this.inflater = activity.getLayoutInflater();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null) {

            convertView = inflater.inflate(layout, parent, false);
            holder = new ViewHolder();

            // The layout passed in must hold a TextView with the id text1, as the platform
            // single-choice row layout does.
            holder.text = convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Locale locale = locales.get(position);
        // Currency.getInstance throws for a locale with no country or a country it does not
        // support, so the list should hold only locales that have a currency.
        Currency currency = Currency.getInstance(locale);
        // For the US English locale this gives "United States (English) - USD $". Locale.US fixes
        // only the formatting, and the names still come in the device's language.
        String item = String.format(Locale.US, "%s (%s) - %s %s", locale.getDisplayCountry(), locale.getDisplayLanguage(), currency.getCurrencyCode(), currency.getSymbol(locale));

        holder.text.setText(item);

        return convertView;
    }

    private static class ViewHolder {
        public TextView text;
    }

}
