/*
 * Robolectric shadows and setup helpers shared by the tests. The shadows make focus checks and
 * installer commits behave as on a device, and the static helpers register apps and launcher
 * activities, play an installer answer and reset FileProvider's folder cache. The install flow
 * needs a set order: APKUtils must first commit a session, which creates the app's PendingIntent.
 * answerInstall then finds the newest session, sends that intent with status extras and idles the
 * main looper, so the receiver has run before the test checks its results.
 */
package com.talvenix.androidtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Where Robolectric answers otherwise than a device, these shadows answer as a device does; they
 * are registered for every test in robolectric.properties. The helpers set up what a device has.
 */
public class DeviceShadows {
    /** A device's IME is active for the focused view of the focused window. */
    @Implements(InputMethodManager.class)
    public static class Ime extends ShadowInputMethodManager {
        @Implementation
        @Override
        protected boolean isActive(View view) {
            // A view counts as active only when it has focus and its window has focus too; either
            // alone is not enough.
            return view.isFocused() && view.hasWindowFocus();
        }
    }

    /**
     * A device's installer answers a commit later, always with EXTRA_STATUS, through the session's
     * PendingIntent; {@link #answerInstall} plays that answer.
     */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Left empty so that a commit neither installs anything nor reports; no outcome exists
         * until a test plays one through answerInstall.
         */
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
        }
    }

    /**
     * Plays the installer's answer to the newest session: the app's own PendingIntent sent with
     * the status extras, then delivered. Returns the session id.
     */
    public static int answerInstall(Context context, Intent statusExtras) throws Exception {
        // The largest id among this app's sessions is taken as the newest session. With no
        // session, -1 is kept and the lookup below finds nothing.
        int sessionId = -1;
        for (PackageInstaller.SessionInfo session : context.getPackageManager().getPackageInstaller().getMySessions()) {
            sessionId = Math.max(sessionId, session.getSessionId());
        }
        // FLAG_NO_CREATE looks up the PendingIntent the app made with the session id as request
        // code instead of making one, so getBroadcast returns null and send throws when the app
        // made none. The status extras are filled into the app's intent on send, which needs a
        // mutable PendingIntent.
        PendingIntent.getBroadcast(context, sessionId, new Intent(context, PackageInstallerStatusReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(context, 0, statusExtras);
        // Delivery goes through the main looper, so idling runs the receiver and whatever it posts
        // before the id is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return sessionId;
    }

    /**
     * Registers an installed app, labelled with the last part of its name, with a launcher
     * activity when asked.
     */
    public static void installApp(Context context, String packageName, String versionName, boolean system,
            boolean launcher) {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Example: com.example.game gives game. A name with no dot gives -1 from lastIndexOf, so
        // the whole name becomes the label.
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        // FLAG_SYSTEM is what makes the listing rules treat the app as a system app.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        packages.installPackage(info);
        if (launcher) {
            // The launcher activity is named after the package plus ".Main", and tests expect
            // exactly this component when an app is launched.
            addLauncherActivity(context, new ComponentName(packageName, packageName + ".Main"));
        }
    }

    /** Registers an activity that the launcher shows. */
    public static void addLauncherActivity(Context context, ComponentName activity) {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(activity);
        // A filter with MAIN and LAUNCHER is what a query for launcher activities matches.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(activity, filter);
    }

    /**
     * FileProvider keeps the folders it serves for good, as a device's never move, but each
     * Robolectric test has folders of its own: this drops the kept ones.
     */
    public static void forgetFileProviderFolders() throws Exception {
        // Reaches FileProvider's private static field sCache by reflection, and throws
        // NoSuchFieldException if the class has no field of that name. Because the field is
        // static, get(null) reads it. Clearing it must happen before the test's first
        // getUriForFile call.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
