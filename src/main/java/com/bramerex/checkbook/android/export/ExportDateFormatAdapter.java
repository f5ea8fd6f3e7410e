package com.bramerex.checkbook.android.export;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The single-choice list of export date formats, each shown as a sample date.
 */
class ExportDateFormatAdapter extends ArrayAdapter<String> {

    ExportDateFormatAdapter(Context context, int layout, List<String> dateFormats) {
        super(context, layout, dateFormats);
    }
}
