package com.rallenia.rallenia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

import compat.CompatPrefs;

import util.Checks;

import core.OperationCallback;

public final class AndroidCompatibilityInstallActivity extends Activity {
    public static volatile OperationCallback onInstallFinished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String operation = getIntent().getStringExtra("operation");
        if (operation == null || !Checks.areEqual(getCompatPrefs().getPendingOperation(), operation)) {
            finish();
            return;
        }
        final CompatPrefs compatPrefs = getCompatPrefs();
        final boolean awaitingOutcome = compatPrefs.getPendingOperation() != null
                && compatPrefs.preferences.getString("compat_outcome", null) == null;
        if (!awaitingOutcome) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            return;
        }
        try {
            Uri packageUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".update_files",
                    new File(getFilesDir(), "direct-update/staged.apk")
            );
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(packageUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // The installer's result comes back through onActivityResult with this request code.
            startActivityForResult(intent, 4108);
        } catch (Exception ignored) {
            if (getCompatPrefs().recordOutcome(Activity.RESULT_FIRST_USER, operation)) {
                final OperationCallback callback = onInstallFinished;
                if (callback != null) callback.invoke(operation);
            }
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4108) {
            final String operation = getIntent().getStringExtra("operation");
            if (operation == null) return;
            if (getCompatPrefs().recordOutcome(resultCode, operation)) {
                final OperationCallback callback = onInstallFinished;
                if (callback != null) callback.invoke(operation);
            }
            finish();
        }
    }

    public final CompatPrefs getCompatPrefs() {
        final SharedPreferences sharedPreferences = getSharedPreferences("android_direct_update", MODE_PRIVATE);
        Checks.checkNotNullValue(sharedPreferences, "getSharedPreferences(...)");
        return new CompatPrefs(sharedPreferences);
    }
}
