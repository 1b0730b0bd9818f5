/*
 * Robolectric tests of the install flow. InstallApk commits a PackageInstaller session, its result
 * comes back through PackageInstallerStatusReceiver to the listener given to InitPackageInstaller,
 * and PromptInstallAPK opens the system installer for a content URI. The listener records each
 * callback as a string, so one list shows both which callbacks ran and in what order. Installer
 * answers are played with DeviceShadows.answerInstall, because the shadowed commit reports nothing
 * itself.
 */
package com.talvenix.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4 and 5: InstallApk through a PackageInstaller session, and PromptInstallAPK. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private static final String APK = "target/test-apks/test500.apk";

    /**
     * Each callback appends one line, such as "success" followed by the session id, so a whole
     * sequence can be compared in one assertEquals.
     */
    private final List<String> calls = new ArrayList<>();
    private final InstallResultListener listener = new InstallResultListener() {
        @Override
        public void OnInstallPromptClosed(int sessionId) {
            calls.add("closed " + sessionId);
        }

        @Override
        public void OnInstallSuccess(int sessionId) {
            calls.add("success " + sessionId);
        }

        @Override
        public void OnInstallFailure(int sessionId, int statusCode, String message) {
            calls.add("failure " + sessionId + " " + statusCode + " " + message);
        }
    };
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        DeviceShadows.forgetFileProviderFolders();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Must come before any InstallApk call, since this is the listener the results are
        // expected to reach.
        APKUtils.InitPackageInstaller(activity, listener);
    }

    @After
    public void tearDown() {
        // Disposes after every test so that a listener from one test never receives another test's
        // results.
        APKUtils.DisposePackageInstaller();
    }

    /**
     * Builds the extras the installer sends; a null message is put as a null extra.
     */
    private static Intent status(int status, String message) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }

    /**
     * Focus changes are handled through the main looper; idling runs them before the test reads
     * calls.
     */
    private void windowFocus(boolean hasFocus) {
        controller.windowFocusChanged(hasFocus);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two installs in a row each get a session of their own. The failure line is expected to carry
     * STATUS_FAILURE_INVALID's numeric code and the message exactly as sent.
     */
    @Test
    public void installReportsSuccessAndFailure() throws Exception {
        assertTrue(APKUtils.InstallApk(activity, APK));
        int first = DeviceShadows.answerInstall(activity, status(PackageInstaller.STATUS_SUCCESS, null));
        assertTrue(APKUtils.InstallApk(activity, APK));
        int second = DeviceShadows.answerInstall(activity, status(PackageInstaller.STATUS_FAILURE_INVALID, "bad apk"));

        assertEquals(List.of("success " + first, "failure " + second + " 4 bad apk"), calls);
    }

    /**
     * STATUS_PENDING_USER_ACTION is not a final result: the confirmation intent from the broadcast
     * is started and nothing is reported yet. Regaining focus at once reports nothing. Only losing
     * focus and then getting it back reports the prompt closed, exactly once, with the session's
     * id.
     */
    @Test
    public void pendingUserActionOpensConfirmationAndReportsItClosedAfterFocusComesBack() throws Exception {
        assertTrue(APKUtils.InstallApk(activity, APK));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        int sessionId = DeviceShadows.answerInstall(activity,
                status(PackageInstaller.STATUS_PENDING_USER_ACTION, null).putExtra(Intent.EXTRA_INTENT, confirm));

        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        windowFocus(true);
        assertEquals(List.of(), calls);
        windowFocus(false);
        windowFocus(true);
        assertEquals(List.of("closed " + sessionId), calls);
    }

    /**
     * After DisposePackageInstaller, an answer for a session that is still open must reach no
     * listener.
     */
    @Test
    public void noCallbackAfterDisposeAndNoInstallOfMissingFile() throws Exception {
        assertTrue(APKUtils.InstallApk(activity, APK));
        APKUtils.DisposePackageInstaller();
        DeviceShadows.answerInstall(activity, status(PackageInstaller.STATUS_SUCCESS, null));
        assertEquals(List.of(), calls);

        assertFalse(APKUtils.InstallApk(activity, "missing.apk"));
    }

    /**
     * The APK is copied to the external files folder, where the provider is expected to serve it.
     * The prompt must be an ACTION_VIEW with the package archive MIME type, and its closing is
     * expected to be reported with -1 as the session id.
     */
    @Test
    public void promptInstallShowsInstallerForContentUriAndReportsItClosed() throws Exception {
        File apk = new File(activity.getExternalFilesDir(null), "test500.apk");
        Files.copy(Paths.get(APK), apk.toPath());

        assertTrue(APKUtils.PromptInstallAPK(activity, apk.getPath()));
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, prompt.getAction());
        assertEquals("application/vnd.android.package-archive", prompt.getType());
        // Only the read grant bit is checked, so other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, prompt.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream in = activity.getContentResolver().openInputStream(prompt.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        windowFocus(false);
        windowFocus(true);
        assertEquals(List.of("closed -1"), calls);

        assertFalse(APKUtils.PromptInstallAPK(activity, "missing.apk"));
    }
}
