/*
 * Robolectric tests deliver installer broadcasts straight to the update receiver's onReceive.
 * setUp stores session 7 in the "android_direct_update" preferences and routes status callbacks
 * into a list as "session:status". The tests expect only the stored session's status to be passed
 * on. A pending-user-action status should start its confirmation intent in a new task, or be
 * reported as a failure when no intent comes with it.
 */
package com.rallenia.rallenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpdateReceiverTest {
    private final List<String> statuses = new ArrayList<>();
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        application.getSharedPreferences("android_direct_update", Context.MODE_PRIVATE)
                .edit().putInt("session", 7).commit();
        AndroidUpdateReceiver.statusCallback = (sessionId, status) -> statuses.add(sessionId + ":" + status);
    }

    private void receive(int sessionId, int status, Intent confirmation) {
        // The action carries the session id, and the id, status and optional confirmation intent
        // go in the installer extras.
        Intent intent = new Intent("com.rallenia.rallenia.UPDATE." + sessionId)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirmation);
        new AndroidUpdateReceiver().onReceive(application, intent);
    }

    @Test
    public void passesTheStoredSessionsStatusOn() {
        receive(7, PackageInstaller.STATUS_SUCCESS, null);
        // Session 8 is not the stored one, so its status must not reach the callback.
        receive(8, PackageInstaller.STATUS_FAILURE, null);

        assertEquals(List.of("7:" + PackageInstaller.STATUS_SUCCESS), statuses);
    }

    @Test
    public void pendingUserActionStartsTheConfirmationOrFails() {
        receive(7, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("confirm"));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("confirm", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Starting the confirmation reports no status yet.
        assertTrue(statuses.isEmpty());

        receive(7, PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals(List.of("7:" + PackageInstaller.STATUS_FAILURE), statuses);
    }
}
