/*
 * Robolectric tests of the app query helpers in APKUtils: listing installed apps as JSON,
 * exporting icons as PNG bytes or Base64, checking install state and version by name, and asking
 * to uninstall or launch. Each test builds a fresh activity and registers fake packages through
 * DeviceShadows.installApp and the ShadowPackageManager. It then calls APKUtils and compares the
 * results with what it registered. Names are matched loosely, first ignoring case and then, for
 * one package prefix, by a shared product stem; one test pins those rules down.
 */
package com.talvenix.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Jobs 7 to 11: installed apps, icons, installed check and version, uninstall, launch. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    /**
     * The leading PNG signature bytes. Icons are checked by this prefix only, since the rest of an
     * encoded PNG depends on the encoder.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    private Activity activity;
    /**
     * Shadow of the activity's package manager, used to set icons directly.
     */
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        packages = shadowOf(activity.getPackageManager());
    }

    private void install(String packageName, String versionName, boolean system, boolean launcher) {
        DeviceShadows.installApp(activity, packageName, versionName, system, launcher);
    }

    /**
     * A 16 by 16 green bitmap icon, the drawable kind the tests expect to come back as PNG.
     */
    private void setBitmapIcon(String packageName) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        packages.setApplicationIcon(packageName, new BitmapDrawable(activity.getResources(), bitmap));
    }

    /**
     * Returns the one entry with this packageName, or null when there is none. A second match
     * fails the test, so every lookup also checks that the listing holds no duplicates.
     */
    private static JSONObject find(JSONArray apps, String packageName) throws JSONException {
        JSONObject found = null;
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("packageName").equals(packageName)) {
                assertNull("listed twice: " + packageName, found);
                found = apps.getJSONObject(i);
            }
        }
        return found;
    }

    /**
     * Keeps only as many bytes as the signature has. If the data is shorter, copyOf pads it with
     * zeros and the comparison fails.
     */
    private static byte[] signature(byte[] png) {
        return Arrays.copyOf(png, PNG_SIGNATURE.length);
    }

    /**
     * With icons asked for, each entry is expected to carry label, versionName and an icon as
     * Base64 without line breaks (NO_WRAP) that decodes to PNG bytes.
     */
    @Test
    public void installedAppsAreListedAsJsonWithIcons() throws Exception {
        install("com.example.game", "2.1", false, true);
        setBitmapIcon("com.example.game");

        JSONObject game = find(new JSONArray(APKUtils.GetInstalledApps(activity, true)), "com.example.game");
        // installApp labels a package with its last name part, so com.example.game is expected to
        // show as game.
        assertEquals("game", game.getString("label"));
        assertEquals("2.1", game.getString("versionName"));
        assertArrayEquals(PNG_SIGNATURE, signature(Base64.decode(game.getString("icon"), Base64.NO_WRAP)));
    }

    /**
     * The listing rule checked here: a system app is listed only if it has a launcher activity,
     * and a non-system app is listed with or without one. The game's second launcher activity must
     * not list it twice, which find asserts.
     */
    @Test
    public void installedAppsTakeLauncherAppsThenNonSystemApps() throws Exception {
        install("com.android.systemlauncher", "1", true, true);
        install("com.android.systemservice", "1", true, false);
        // A null versionName is expected to appear as "unknown" in the JSON.
        install("com.example.service", null, false, false);
        install("com.example.game", "2.1", false, true);
        DeviceShadows.addLauncherActivity(activity, new ComponentName("com.example.game", "com.example.game.Settings"));

        JSONArray apps = new JSONArray(APKUtils.GetInstalledApps(activity, false));
        assertEquals("1", find(apps, "com.android.systemlauncher").getString("versionName"));
        assertNull(find(apps, "com.android.systemservice"));
        JSONObject service = find(apps, "com.example.service");
        assertEquals("service", service.getString("label"));
        assertEquals("unknown", service.getString("versionName"));
        // With false, the icon key is left out entirely rather than sent empty.
        assertFalse(find(apps, "com.example.game").has("icon"));
    }

    /**
     * GetAppIcon is expected to equal GetAppIconBytes encoded as Base64 NO_WRAP, and both are
     * expected to give null for a package that is not installed.
     */
    @Test
    public void appIconIsPngBytesOrBase64() {
        install("com.example.game", "2.1", false, true);
        setBitmapIcon("com.example.game");

        byte[] png = APKUtils.GetAppIconBytes(activity, "com.example.game");
        assertArrayEquals(PNG_SIGNATURE, signature(png));
        assertEquals(Base64.encodeToString(png, Base64.NO_WRAP), APKUtils.GetAppIcon(activity, "com.example.game"));

        assertNull(APKUtils.GetAppIconBytes(activity, "com.example.unknown"));
        assertNull(APKUtils.GetAppIcon(activity, "com.example.unknown"));
    }

    /**
     * An adaptive icon is expected to be drawn onto a 300 by 300 bitmap before PNG encoding. A
     * drawable that is neither a bitmap nor adaptive, here a ColorDrawable, is expected to give
     * null.
     */
    @Test
    public void adaptiveIconsAreRenderedAndOtherDrawablesGiveNull() {
        install("com.example.adaptive", "1", false, false);
        packages.setApplicationIcon("com.example.adaptive",
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
        install("com.example.plain", "1", false, false);
        packages.setApplicationIcon("com.example.plain", new ColorDrawable(Color.RED));

        byte[] png = APKUtils.GetAppIconBytes(activity, "com.example.adaptive");
        Bitmap rendered = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(300, rendered.getWidth());
        assertEquals(300, rendered.getHeight());
        assertNull(APKUtils.GetAppIconBytes(activity, "com.example.plain"));
    }

    @Test
    public void installedAppAndVersionAreFoundByName() {
        install("com.example.game", "2.1", false, true);

        assertTrue(APKUtils.IsAppInstalled(activity, "com.example.game"));
        assertEquals("2.1", APKUtils.GetAppVersionName(activity, "com.example.game"));
        assertFalse(APKUtils.IsAppInstalled(activity, "com.example.unknown"));
        assertNull(APKUtils.GetAppVersionName(activity, "com.example.unknown"));
    }

    /**
     * An exact name that differs only in case matches first. Otherwise names in the DEC.Unity
     * prefix that differ only in trailing zeros count as one product: test5 reaches Test500, and
     * quiz100 could reach both Quiz1 and quiz10.
     */
    @Test
    public void namesResolveByCaseThenBySameProduct() {
        install("com.example.game", "2.1", false, false);
        // installApp stores names as given, so the mixed case of these names is really installed.
        install("DEC.Unity.Test500", "5.0", false, false);
        install("DEC.Unity.Quiz1", "1.0", false, false);
        install("dec.unity.quiz10", "1.1", false, false);
        install("com.example.app10", "1", false, false);
        install("DEC.Unity.000", "0", false, false);

        assertEquals("2.1", APKUtils.GetAppVersionName(activity, "COM.EXAMPLE.GAME"));
        assertEquals("5.0", APKUtils.GetAppVersionName(activity, "dec.unity.test5"));
        // Of two installed packages of one product, the first one listed wins.
        assertEquals("1.0", APKUtils.GetAppVersionName(activity, "dec.unity.quiz100"));
        // Same product counts for DEC.Unity packages only, and a name of zeros is no product.
        assertFalse(APKUtils.IsAppInstalled(activity, "com.example.app1"));
        assertFalse(APKUtils.IsAppInstalled(activity, "DEC.Unity.0"));
    }

    /**
     * The uninstall prompt must name the installed package, DEC.Unity.Test500, not the name that
     * was asked for. An unknown name must start no activity at all.
     */
    @Test
    public void uninstallIsAskedForTheResolvedPackage() {
        install("DEC.Unity.Test500", "5.0", false, true);

        APKUtils.PromptUninstallApp(activity, "dec.unity.test5");
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:DEC.Unity.Test500", uninstall.getDataString());
        // Comparing getFlags with assertEquals means no flag other than NEW_TASK may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, uninstall.getFlags());

        APKUtils.PromptUninstallApp(activity, "com.example.unknown");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Expected codes: 0 after starting the package's launcher activity, 2 for a package that is
     * not installed, and -1 for an installed package with no launcher activity.
     */
    @Test
    public void executeApplicationReturnsLaunchCodes() {
        install("com.example.game", "2.1", false, true);
        install("com.example.service", "1", false, false);

        assertEquals(0, APKUtils.ExecuteApplication("com.example.game", activity));
        // com.example.game.Main is the launcher activity that installApp registers.
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(2, APKUtils.ExecuteApplication("com.example.unknown", activity));
        assertEquals(-1, APKUtils.ExecuteApplication("com.example.service", activity));
    }
}
