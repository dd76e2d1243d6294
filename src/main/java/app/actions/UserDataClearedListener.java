/*
 * Adapts the device policy callback to a SignOutReporter and passes on only the success flag. The
 * package name argument is not used.
 */
package app.actions;

import android.app.admin.DevicePolicyManager;

// Forwards the result of clearing application user data to its owner.
public final class UserDataClearedListener implements DevicePolicyManager.OnClearApplicationUserDataListener {

    // Receives whether the clear succeeded.
    public final SignOutReporter owner;

    @Override
    public void onApplicationUserDataCleared(String packageName, boolean succeeded) {
        this.owner.invoke(succeeded);
    }

    public UserDataClearedListener(SignOutReporter owner) {
        this.owner = owner;
    }
}
