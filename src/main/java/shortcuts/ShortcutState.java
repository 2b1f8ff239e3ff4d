package shortcuts;

import android.app.Activity;

import core.KeyMapping;

import java.util.LinkedHashSet;

// What the app hands to AndroidShortcutService: where captured keys go and whether capture is on.
public final class ShortcutState {
    /**
     * Volatile so writes from one thread are seen by readers on another.
     */
    public volatile Integer targetId;
    public volatile boolean enabled;
    public volatile boolean active;
    public volatile Activity activity;
    public final KeyMapping keyMapping;

    public ShortcutState(KeyMapping keyMapping) {
        this.keyMapping = keyMapping;
    }

    // Releases every held key; their later repeats and key-ups are swallowed.
    public void reset() {
        // The set reports a virtual key held by two keys only once, in press order.
        for (Integer virtualKey : new LinkedHashSet<>(keyMapping.pressedKeys.values())) {
            keyMapping.onKeyStateChanged.invoke(virtualKey, false);
        }
        // Must run before clear, which also empties this key view.
        keyMapping.consumedKeys.addAll(keyMapping.pressedKeys.keySet());
        keyMapping.pressedKeys.clear();
    }
}
