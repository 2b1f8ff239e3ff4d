/*
 * Robolectric tests feed key events from a fake alphabetic keyboard with id 5 to the shortcut
 * service and record each reported virtual key as its code followed by "+" or "-". setUp installs
 * an enabled, active ShortcutState with a focused activity as the service's static state. Each
 * event's return value tells whether the service consumed it. The tests check the
 * key-to-virtual-key mapping, releases after capture stops, merging of keys that share a virtual
 * key, and scan-code fallbacks.
 */
package com.rallenia.rallenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;

import core.KeyMapping;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

import shortcuts.ShortcutState;

@RunWith(RobolectricTestRunner.class)
public class AndroidShortcutServiceTest {
    private final List<String> reports = new ArrayList<>();
    private final InputDevice keyboard = new InputDevice.Builder()
            .setId(5)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC)
            .setSources(InputDevice.SOURCE_KEYBOARD)
            .build();
    private AndroidShortcutService service;
    private ShortcutState state;

    @Before
    public void setUp() {
        service = Robolectric.setupService(AndroidShortcutService.class);
        service.onServiceConnected();
        state = new ShortcutState(new KeyMapping((virtualKey, pressed) -> reports.add(virtualKey + (pressed ? "+" : "-"))));
        state.targetId = 1;
        state.enabled = true;
        state.active = true;
        state.activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        AndroidShortcutService.shortcutState = state;
    }

    private boolean key(int action, int keyCode, int scanCode, int repeat) {
        // Both the event's device id and its shadow's device point at the test keyboard.
        KeyEvent event = new KeyEvent(0, 0, action, keyCode, repeat, 0, 5, scanCode, 0, InputDevice.SOURCE_KEYBOARD);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(keyboard);
        return service.onKeyEvent(event);
    }

    @Test
    public void reportsKeysAsVirtualKeysAndReleasesThemWhenCaptureStops() {
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30, 0));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 42, 0));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 30, 0));
        // Back and volume keys are not consumed and report nothing.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 158, 0));
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 115, 0));
        assertEquals(List.of("65+", "160+", "65-"), reports);

        // Once capture is inactive, new presses pass through, but the key-up of the still-held
        // Shift is consumed and reported as a release.
        state.active = false;
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30, 0));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 42, 0));
        assertEquals(List.of("65+", "160+", "65-", "160-"), reports);
    }

    @Test
    public void twoKeysOfOneVirtualKeyReportItOnceAndRepeatsAreSwallowed() {
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 28, 0));
        // Enter and numpad Enter both map to virtual key 13, so the second press and the repeat
        // add no report, and the release is reported only when the last of them goes up.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_ENTER, 96, 0));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 28, 1));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 28, 0));
        assertEquals(List.of("13+"), reports);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_NUMPAD_ENTER, 96, 0));
        assertEquals(List.of("13+", "13-"), reports);
    }

    @Test
    public void scanCodesWithoutKeycodeMapToOem102AndF13ToF24() {
        // 86 maps to 226; 183 and 194 map to scan code minus 59, giving 124 and 135, while 195 is
        // past the range and not consumed.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 86, 0));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 183, 0));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 194, 0));
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 195, 0));
        assertEquals(List.of("226+", "124+", "135+"), reports);
    }
}
