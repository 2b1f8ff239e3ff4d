package core;

import functions.KeyStateCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// The keys held on the physical keyboard and the Windows virtual keys reported for them.
public final class KeyMapping {
    // Keys that Android gives no keycode for: the ISO 102nd key (VK_OEM_102) and F13 to F24.
    public static final Map<Integer, Integer> scanCodeToVirtualKey = new HashMap<>();

    static {
        // Scan code 86 maps to 226.
        scanCodeToVirtualKey.put(86, 226);
        for (int scanCode = 183; scanCode <= 194; scanCode++) {
            // 183 to 194 become 124 to 135, e.g. 183 gives 124.
            scanCodeToVirtualKey.put(scanCode, scanCode - 59);
        }
    }

    public final KeyStateCallback onKeyStateChanged;
    /**
     * Keys whose later repeats and key-ups are swallowed.
     */
    public final Set<KeyIdentity> consumedKeys = new HashSet<>();
    /**
     * Keeps press order; two keys may hold the same virtual key.
     */
    public final LinkedHashMap<KeyIdentity, Integer> pressedKeys = new LinkedHashMap<>();

    public KeyMapping(KeyStateCallback onKeyStateChanged) {
        this.onKeyStateChanged = onKeyStateChanged;
    }
}
