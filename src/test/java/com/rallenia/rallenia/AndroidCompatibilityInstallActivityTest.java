/*
 * Robolectric tests drive the compat install activity through its launch intent and the
 * "android_direct_update" preferences it reads. setUp stores "op-1" as the pending operation and
 * collects every finished-install callback in a list. One test expects an install-package request
 * for the staged APK, with only the first result recorded and reported. The other expects a stale
 * or already-answered operation to finish without starting the installer and without reporting.
 */
package com.rallenia.rallenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidCompatibilityInstallActivityTest {
    private final List<String> finished = new ArrayList<>();
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("android_direct_update", Context.MODE_PRIVATE);
        preferences.edit().putString("compat_operation", "op-1").commit();
        // The hook is static, so it is reassigned before each test to point at this instance's
        // list.
        AndroidCompatibilityInstallActivity.onInstallFinished = finished::add;
    }

    /**
     * Builds the activity with the operation extra and runs it through setup, so its start-up
     * logic has already run when it is returned.
     */
    private AndroidCompatibilityInstallActivity start(String operation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidCompatibilityInstallActivity.class)
                .putExtra("operation", operation);
        return Robolectric.buildActivity(AndroidCompatibilityInstallActivity.class, intent).setup().get();
    }

    @Test
    public void installsTheStagedPackageAndRecordsItsOutcomeOnce() {
        AndroidCompatibilityInstallActivity activity = start("op-1");

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4108, request.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, request.intent.getAction());
        assertEquals("content://com.rallenia.rallenia.update_files/direct_update/staged.apk",
                request.intent.getData().toString());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // This second result, with a different code, must be ignored: the stored outcome stays
        // RESULT_OK and the callback fires only once.
        activity.onActivityResult(4108, Activity.RESULT_CANCELED, null);

        assertEquals(String.valueOf(Activity.RESULT_OK), preferences.getString("compat_outcome", null));
        assertEquals(List.of("op-1"), finished);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staleOrAnsweredOperationFinishesWithoutAsking() {
        AndroidCompatibilityInstallActivity stale = start("op-0");
        assertNull(shadowOf(stale).getNextStartedActivityForResult());
        assertTrue(stale.isFinishing());

        // A stored outcome marks the pending operation as answered even though its id matches.
        preferences.edit().putString("compat_outcome", "0").commit();
        AndroidCompatibilityInstallActivity answered = start("op-1");
        assertNull(shadowOf(answered).getNextStartedActivityForResult());
        assertTrue(answered.isFinishing());
        assertTrue(finished.isEmpty());
    }
}
