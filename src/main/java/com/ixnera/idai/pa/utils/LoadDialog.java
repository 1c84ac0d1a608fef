/*
 * A DialogFragment that wraps a ProgressDialog showing a loading message. Because it is a
 * fragment, the dialog is recreated with the activity across configuration changes.
 */
package com.ixnera.idai.pa.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The "loading" dialog shown while a backend request runs.
 */
public class LoadDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("加载中...");
        // Touches outside do not dismiss it. The back key still can, since cancelable is left at
        // its default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
