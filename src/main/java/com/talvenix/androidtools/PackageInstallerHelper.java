/*
 * Copies an APK file into a PackageInstaller session, commits it with a broadcast PendingIntent,
 * and turns installer status values into calls on a registered InstallResultListener. Init must
 * run first so notifyResult has a listener and an Activity or Context for the confirmation screen;
 * Dispose clears that state. For a user-action status, notifyResult arms prompt tracking and
 * starts the confirm intent, and a focus listener on the Activity's decor view reports the prompt
 * closed once focus has left the window and come back. Prompt state sits in static volatile fields
 * written from the caller's thread and the UI thread.
 */
package com.talvenix.androidtools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts a PackageInstaller session, keeps track of the confirmation prompt
 * lifecycle, and reports results to a {@link InstallResultListener}.
 */
public class PackageInstallerHelper {
    private static final String LOG = "APKUtils";

    /**
     * Read once into a local before each use, so a concurrent Dispose cannot null it between the
     * check and the call.
     */
    private static volatile InstallResultListener sListener;
    // Application context; used to start the confirmation screen when no Activity is available.
    private static Context sContext;
    // Activity passed to Init(), if any.
    private static Activity sActivity;

    // Window focus tracking on the Activity's decor view, used to detect when the installer
    // confirmation prompt has been shown and closed again. The listener is removed in Dispose().
    private static View sDecorView;
    private static ViewTreeObserver.OnWindowFocusChangeListener sWindowFocusListener;
    /**
     * Set only by armPromptTracking; while false the focus listener ignores every focus change.
     */
    private static volatile boolean sPromptPending;
    /**
     * Records that focus left the window while a prompt was pending; a focus gain counts only
     * after this is true.
     */
    private static volatile boolean sPromptLostFocus;
    /**
     * Minus one means no session is being tracked.
     */
    private static volatile int sPromptSessionId = -1;

    /**
     * The context must be non-null, since getApplicationContext is called on it; a later call
     * replaces the listener and, for an Activity, moves focus tracking to that Activity.
     */
    public static void Init(Context context, InstallResultListener listener) {
        sContext = context.getApplicationContext();
        sListener = listener;

        if (context instanceof Activity) {
            sActivity = (Activity) context;
            attachWindowFocusListener(sActivity);
        } else {
            // The focus listener of an Activity passed to an earlier Init is removed first.
            detachWindowFocusListener();
            sActivity = null;
            Log.w(LOG, "PackageInstallerHelper.Init did not receive an Activity. "
                    + "Installer UI focus tracking will not be available.");
        }
    }

    public static void Dispose() {
        detachWindowFocusListener();
        sPromptPending = false;
        sPromptLostFocus = false;
        sPromptSessionId = -1;
        sListener = null;
        sContext = null;
        sActivity = null;
    }

    /**
     * The session id and lost-focus flag are written before sPromptPending, so the focus listener,
     * which checks pending first, never pairs a pending prompt with a stale id.
     */
    static void armPromptTracking(int sessionId) {
        Log.i(LOG, "Arming installer prompt tracking. sessionId=" + sessionId);
        sPromptSessionId = sessionId;
        sPromptLostFocus = false;
        sPromptPending = true;
    }

    static void cancelPromptTracking() {
        sPromptPending = false;
        sPromptLostFocus = false;
        sPromptSessionId = -1;
    }

    private static void attachWindowFocusListener(final Activity activity) {
        // ViewTreeObserver work runs on the UI thread, so when called from another thread
        // attachment happens later, not before this method returns.
        activity.runOnUiThread(() -> {
            // Removing the previous listener keeps a repeated Init from leaving two listeners that
            // would both report the same prompt.
            if (sDecorView != null && sWindowFocusListener != null) {
                final ViewTreeObserver oldObserver = sDecorView.getViewTreeObserver();
                if (oldObserver.isAlive()) {
                    oldObserver.removeOnWindowFocusChangeListener(sWindowFocusListener);
                }
            }

            sDecorView = activity.getWindow().getDecorView();
            // Example: arm(7), prompt opens, hasFocus false sets the flag; the user closes it,
            // hasFocus true finds the flag set and reports OnInstallPromptClosed(7). A gain with
            // no prior loss returns early.
            sWindowFocusListener = hasFocus -> {
                if (!sPromptPending) {
                    return;
                }
                if (!hasFocus) {
                    sPromptLostFocus = true;
                    Log.i(LOG, "Installer prompt took window focus. sessionId=" + sPromptSessionId);
                    return;
                }
                if (!sPromptLostFocus) {
                    return;
                }

                // Copied before the reset so the callback gets the tracked id rather than -1.
                final int sessionId = sPromptSessionId;
                sPromptPending = false;
                sPromptLostFocus = false;
                sPromptSessionId = -1;
                Log.i(LOG, "Installer prompt closed. sessionId=" + sessionId);

                InstallResultListener listener = sListener;
                if (listener != null) {
                    listener.OnInstallPromptClosed(sessionId);
                }
            };

            final ViewTreeObserver observer = sDecorView.getViewTreeObserver();
            // If the observer is no longer alive the listener is not added, and prompt closing is
            // never reported.
            if (observer.isAlive()) {
                observer.addOnWindowFocusChangeListener(sWindowFocusListener);
            }
        });
    }

    private static void detachWindowFocusListener() {
        // The fields are captured so they can be cleared right away while the listener
        // is removed from the observer on the UI thread.
        final Activity activity = sActivity;
        final View decorView = sDecorView;
        final ViewTreeObserver.OnWindowFocusChangeListener listener = sWindowFocusListener;
        sDecorView = null;
        sWindowFocusListener = null;

        if (activity != null && decorView != null && listener != null) {
            activity.runOnUiThread(() -> {
                final ViewTreeObserver observer = decorView.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnWindowFocusChangeListener(listener);
                }
            });
        }
    }

    /**
     * Pending-user-action never reaches the listener directly; SUCCESS goes to OnInstallSuccess
     * and every other status, with its message, to OnInstallFailure.
     */
    static void notifyResult(int sessionId, int status, String message, Intent statusIntent) {
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (statusIntent == null) {
                Log.w(LOG, "User action required but confirm intent is null");
                return;
            }

            // Armed before the confirm screen starts so the focus loss it causes is recorded.
            armPromptTracking(sessionId);

            try {
                Activity activity = sActivity;
                if (activity != null) {
                    activity.startActivity(statusIntent);
                    return;
                }

                if (sContext != null) {
                    // Starting an activity from a non-Activity context needs a new task.
                    statusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sContext.startActivity(statusIntent);
                    return;
                }

                // With neither an Activity nor a Context, tracking is undone and the listener is
                // not told anything.
                cancelPromptTracking();
                Log.w(LOG, "User action required but no Context is available");
            } catch (Exception ex) {
                cancelPromptTracking();
                Log.e(LOG, "Unable to open package installer confirmation", ex);
                // No prompt can close, so the listener is told that the install failed.
                notifyResult(sessionId, PackageInstaller.STATUS_FAILURE, ex.getMessage(), null);
            }
            return;
        }

        InstallResultListener listener = sListener;
        if (listener == null) {
            Log.w(LOG, "Install result received but no listener registered (status=" + status + ")");
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            listener.OnInstallSuccess(sessionId);
        } else {
            listener.OnInstallFailure(sessionId, status, message);
        }
    }

    /**
     * The file length sets both the session size and the write length; on any failure the session
     * is abandoned and the exception is rethrown to the caller.
     */
    public static void InstallApk(Context context, File apkFile) throws Exception {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(apkFile.length());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this asks to skip confirmation; if the system still needs
            // it, the status is pending-user-action and notifyResult opens the prompt.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        int sessionId = packageInstaller.createSession(params);

        try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apkFile);
                    OutputStream out = session.openWrite("base.apk", 0, apkFile.length())) {

                // Copies in 64 KiB chunks until read returns -1; only the bytes read in each pass
                // are written.
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                session.fsync(out);
            }

            Intent resultIntent = new Intent(context, PackageInstallerStatusReceiver.class)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
            // The session id as request code keeps each session's PendingIntent separate, and
            // FLAG_UPDATE_CURRENT refreshes the extras if one is reused.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 a mutability flag is required, and the intent must be mutable so
                // the installer can add its status extras.
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, sessionId, resultIntent, flags);
            session.commit(pendingIntent.getIntentSender());
        } catch (Exception ex) {
            // A session that was not committed is abandoned, so its staged data is not left behind.
            packageInstaller.abandonSession(sessionId);
            // Rethrown after abandoning, so callers see the original failure.
            throw ex;
        }
    }
}
