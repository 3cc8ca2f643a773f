/*
 * Stand-in for part of the com.guardanis.applock library, which no registry here serves: a plain
 * PIN dialog, written from MainActivity's calls. The PIN lives in this stand-in's own preferences.
 */
package com.guardanis.applock.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for a PIN in a dialog and hands it to onPin. Cancel or back runs the onCanceled callback.
 */
abstract class PinDialogBuilder {
    static final String keyForPin = "pin";
    final Activity activity;
    Runnable canceled = () -> { };

    PinDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    SharedPreferences preferences() {
        return activity.getSharedPreferences("applock", Context.MODE_PRIVATE);
    }

    void message(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    abstract String title();

    abstract void onPin(String pin);

    public void show() {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle(title())
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> onPin(input.getText().toString()))
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> canceled.run())
                .show();
    }
}
