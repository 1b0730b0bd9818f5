/*
 * Robolectric tests of APKUtils' file helpers: the SDK level, the all-files access permission,
 * reading package name and version from an APK file, and opening an HTML file in a viewer. The APK
 * tests read a prebuilt file under target/test-apks, so that file must exist before the run. Each
 * test first clears FileProvider's folder cache, since the HTML test shares its file through a
 * content URI.
 */
package com.talvenix.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1, 2, 3 and 6: SDK level, broad file access, reading an APK file, opening an HTML file. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * A path relative to the run's working directory. The tests expect this APK to declare package
     * DEC.Unity.Test500 and version 5.0.3.
     */
    private static final String APK = "target/test-apks/test500.apk";

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        DeviceShadows.forgetFileProviderFolders();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void sdkVersionIsTheDevices() {
        assertEquals(35, APKUtils.GetSDKVersion());
    }

    @Test
    public void manageFilesPermissionIsAskedInSettingsThenChecked() {
        ShadowEnvironment.addExternalDir("storage");
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // The op is set to IGNORED explicitly, so the first check is expected to see access
        // denied.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(APKUtils.HasManageFilesPermission(activity));

        // Asking is expected to open this app's settings screen with a package URI. The call
        // grants nothing, so the check turns true only after the mode is changed below.
        APKUtils.RequestManageAppAllFilesPermission(activity);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        assertEquals("package:com.talvenix.androidtools", ask.getDataString());

        // The user grants access on the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(APKUtils.HasManageFilesPermission(activity));
    }

    @Test
    public void apkPackageAndVersionNameAreRead() {
        assertEquals("DEC.Unity.Test500", APKUtils.GetApkPackageName(activity, APK));
        assertEquals("5.0.3", APKUtils.GetApkVersionName(activity, APK));
    }

    /**
     * A file that exists but is not an APK and a path that does not exist must both give null
     * rather than throw.
     */
    @Test
    public void missingOrUnparsableApkGivesNull() throws Exception {
        File junk = new File(activity.getFilesDir(), "junk.apk");
        Files.writeString(junk.toPath(), "not an apk");

        for (String path : new String[] {junk.getPath(), "missing.apk"}) {
            assertNull(APKUtils.GetApkPackageName(activity, path));
            assertNull(APKUtils.GetApkVersionName(activity, path));
        }
    }

    /**
     * The viewer must get a content URI, not a file path. Reading that URI through the content
     * resolver checks that it maps to the same bytes as the file.
     */
    @Test
    public void htmlFileOpensInViewerThroughContentUri() throws Exception {
        File html = new File(activity.getFilesDir(), "page.html");
        Files.writeString(html.toPath(), "<html><body>Hello</body></html>");

        assertTrue(APKUtils.OpenHtmlFile(activity, html.getPath()));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/html", view.getType());
        // Exact flags: read permission on the URI plus NEW_TASK, and nothing else.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(html.toPath()), in.readAllBytes());
        }

        // A folder path is expected to be rejected in the same way as a missing file.
        assertFalse(APKUtils.OpenHtmlFile(activity, activity.getFilesDir().getPath()));
        assertFalse(APKUtils.OpenHtmlFile(activity, "missing.html"));
    }
}
