package com.rallenia.rallenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import core.AppInfo;
import core.UpdateStatusCallback;

import util.Checks;

public final class AndroidUpdateReceiver extends BroadcastReceiver {
    public static volatile UpdateStatusCallback statusCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        Checks.checkNotNullParameter(context, "context");
        Checks.checkNotNullParameter(intent, "intent");
        final SharedPreferences sharedPreferences = context.getSharedPreferences("android_direct_update", Context.MODE_PRIVATE);
        final int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        if (sessionId < 0 || sessionId != sharedPreferences.getInt("session", -1)) return;
        final String action = intent.getAction();
        if (!Checks.areEqual(action, AppInfo.getInstance().applicationId + ".UPDATE." + sessionId)) return;
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            final Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            try {
                if (confirmation == null) throw new IllegalStateException("Check failed.");
                context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {
                final UpdateStatusCallback callback = statusCallback;
                if (callback != null) {
                    callback.invoke(sessionId, PackageInstaller.STATUS_FAILURE);
                }
            }
            return;
        }
        final UpdateStatusCallback callback = statusCallback;
        if (callback != null) callback.invoke(sessionId, status);
    }
}
