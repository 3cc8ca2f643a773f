/*
 * Stand-in for part of the com.guardanis.applock library, which no registry here serves: written
 * from MainActivity's calls. It checks the PIN that LockCreationDialogBuilder stored.
 */
package com.guardanis.applock.dialogs;

import android.app.Activity;

public class UnlockDialogBuilder extends PinDialogBuilder {
    private Runnable unlocked = () -> { };

    public UnlockDialogBuilder(Activity activity) {
        super(activity);
    }

    public UnlockDialogBuilder onCanceled(Runnable canceled) {
        this.canceled = canceled;
        return this;
    }

    public UnlockDialogBuilder onUnlocked(Runnable unlocked) {
        this.unlocked = unlocked;
        return this;
    }

    @Override
    String title() {
        return "Enter your PIN";
    }

    /**
     * A wrong PIN gets a message and stays locked.
     */
    @Override
    void onPin(String pin) {
        if (!pin.equals(preferences().getString(keyForPin, null))) {
            message("Wrong PIN");
            return;
        }
        unlocked.run();
    }
}
