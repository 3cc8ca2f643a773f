/*
 * Stand-in for part of the com.guardanis.applock library, which no registry here serves: written
 * from MainActivity's calls. A PIN entered is stored in the stand-in's own preferences.
 */
package com.guardanis.applock.dialogs;

import android.app.Activity;

public class LockCreationDialogBuilder extends PinDialogBuilder {
    private Runnable created = () -> { };

    public LockCreationDialogBuilder(Activity activity) {
        super(activity);
    }

    public LockCreationDialogBuilder onCanceled(Runnable canceled) {
        this.canceled = canceled;
        return this;
    }

    public LockCreationDialogBuilder onLockCreated(Runnable created) {
        this.created = created;
        return this;
    }

    @Override
    String title() {
        return "Create a PIN";
    }

    /**
     * An empty PIN gets a message, and neither stores nor calls back.
     */
    @Override
    void onPin(String pin) {
        if (pin.isEmpty()) {
            message("Enter a PIN");
            return;
        }
        preferences().edit().putString(keyForPin, pin).apply();
        created.run();
    }
}
