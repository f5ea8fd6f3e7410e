/*
 * Shows an alert with a title, a message and a single button that closes it. The text travels in
 * the fragment's arguments Bundle rather than in fields. The system can then rebuild the fragment
 * from that Bundle, and onCreateDialog reads both strings back from it.
 */
package com.bramerex.checkbook.android.utils;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bramerex.checkbook.android.R;

/**
 * A dialog with a title, a message and a dismiss button.
 */
public class DismissDialogFragment extends DialogFragment {

    public static DismissDialogFragment newInstance(String title, String message) {
        DismissDialogFragment fragment = new DismissDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity and requireArguments throw if the fragment is not attached or has no
        // arguments.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(R.string.dismiss, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
