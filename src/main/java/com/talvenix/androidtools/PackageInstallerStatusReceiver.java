/*
 * Unpacks an installer status broadcast into a session id, a status code, a message and an
 * optional confirmation intent, then passes all four to the helper's static notifyResult. The
 * helper decides which listener callback to run.
 */
package com.talvenix.androidtools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/**
 * Receives the outcome of a session committed by {@link PackageInstallerHelper#InstallApk} and
 * hands it to {@link PackageInstallerHelper#notifyResult}, which routes it to the listener.
 */
public class PackageInstallerStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a session id extra yields -1.
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // A missing status is read as a failure, so an incomplete broadcast never counts as a
        // successful install.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // The confirmation screen to open, sent with STATUS_PENDING_USER_ACTION.
        Intent confirmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The message and the confirmation intent may both be null here; notifyResult receives
        // them as they are.
        PackageInstallerHelper.notifyResult(sessionId, status, message, confirmIntent);
    }
}
