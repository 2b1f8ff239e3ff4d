/*
 * Immutable value key whose equality and hash use all three fields, so it works as a hash set or
 * map key.
 */
package core;

// One physical key: the device it comes from, its scan code and its key code.
public final class KeyIdentity {
    final int deviceId;
    final int scanCode;
    final int keyCode;

    public KeyIdentity(int deviceId, int scanCode, int keyCode) {
        this.deviceId = deviceId;
        this.scanCode = scanCode;
        this.keyCode = keyCode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof KeyIdentity)) {
            return false;
        }

        KeyIdentity key = (KeyIdentity) other;
        return deviceId == key.deviceId && scanCode == key.scanCode && keyCode == key.keyCode;
    }

    @Override
    public int hashCode() {
        // Combines the fields base-31 style: device 1, scan 30, key 29 gives (1*31+30)*31+29 =
        // 1920.
        return (deviceId * 31 + scanCode) * 31 + keyCode;
    }
}
