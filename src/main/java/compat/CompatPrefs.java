package compat;

import android.content.SharedPreferences;

// The compat install's state in the "android_direct_update" preferences.
public final class CompatPrefs {
    public final SharedPreferences preferences;

    public CompatPrefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getPendingOperation() {
        return preferences.getString("compat_operation", null);
    }

    // Records the installer's result once, for the pending operation only.
    public boolean recordOutcome(int resultCode, String operation) {
        // Class-wide lock, so separate instances cannot both pass the check below.
        synchronized (CompatPrefs.class) {
            // First result wins; a null operation throws here.
            if (!operation.equals(getPendingOperation()) || preferences.getString("compat_outcome", null) != null) {
                return false;
            }
            // Synchronous write; false if it failed.
            return preferences.edit().putString("compat_outcome", String.valueOf(resultCode)).commit();
        }
    }
}
