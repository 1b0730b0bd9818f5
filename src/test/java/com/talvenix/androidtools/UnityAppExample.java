/*
 * Walks through every public APKUtils and KeyboardFix call in the order an app would use them,
 * printing each call with its result or the screen it opened, and prints each install callback as
 * the listener. The APK and HTML files come from the apk and html system properties and are copied
 * into the external files folder. Without both properties, Paths.get receives null and the run
 * fails at its start. DeviceShadows plays the installer's answers and the user's confirmation.
 * Because nothing is really installed, the APK's app is registered by hand before the
 * installed-app calls.
 */
package com.talvenix.androidtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: does the Unity app's part, on Robolectric's Android, and prints each call to the
 * library with its result. Not part of the default test run; README.md gives the command:
 * mvn test -Dtest=UnityAppExample -Dapk=FILE.apk -Dhtml=FILE.html
 */
@RunWith(RobolectricTestRunner.class)
public class UnityAppExample implements InstallResultListener {
    /**
     * Kept as a field so that leaveAndComeBack sends focus changes to the same activity.
     */
    private ActivityController<Activity> controller;

    @Override
    public void OnInstallPromptClosed(int sessionId) {
        print("  listener: OnInstallPromptClosed", sessionId);
    }

    @Override
    public void OnInstallSuccess(int sessionId) {
        print("  listener: OnInstallSuccess", sessionId);
    }

    @Override
    public void OnInstallFailure(int sessionId, int statusCode, String message) {
        print("  listener: OnInstallFailure", sessionId + ", " + statusCode + ", " + message);
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /** The screen the last call opened, as an intent URI. */
    private static String opened(Activity activity) {
        // getNextStartedActivity takes the oldest started intent not yet read, so each call must
        // follow exactly one opened screen or the prints fall out of step. If none was started it
        // returns null, and toUri throws.
        return shadowOf(activity).getNextStartedActivity().toUri(0);
    }

    /** The user leaves the app's window for a system screen and comes back. */
    private void leaveAndComeBack() {
        // Losing and then regaining window focus is what the library is expected to treat as the
        // system screen closing. Each change is idled so that its handling runs before the next
        // one.
        controller.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // The window starts with focus, as a running app's does, so the later loss and return are
        // real changes.
        controller.windowFocusChanged(true);
        ShadowEnvironment.addExternalDir("storage");
        // The Unity app keeps the files it fetches in Application.persistentDataPath, the app's
        // external files folder.
        File apk = new File(activity.getExternalFilesDir(null), "app.apk");
        Files.copy(Paths.get(System.getProperty("apk")), apk.toPath());
        File html = new File(activity.getExternalFilesDir(null), "page.html");
        Files.copy(Paths.get(System.getProperty("html")), html.toPath());

        print("GetSDKVersion", APKUtils.GetSDKVersion());
        // Broad file access is not granted until the user allows it on the settings screen.
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Set to IGNORED first so that the first check prints false; the settings call below
        // grants nothing by itself.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        print("HasManageFilesPermission", APKUtils.HasManageFilesPermission(activity));
        APKUtils.RequestManageAppAllFilesPermission(activity);
        print("RequestManageAppAllFilesPermission", opened(activity));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        print("HasManageFilesPermission", APKUtils.HasManageFilesPermission(activity));

        // These two values are reused later to register the app as installed, so the APK's own
        // name and version flow through the installed-app calls.
        String packageName = APKUtils.GetApkPackageName(activity, apk.getPath());
        print("GetApkPackageName", packageName);
        String versionName = APKUtils.GetApkVersionName(activity, apk.getPath());
        print("GetApkVersionName", versionName);

        // Must come before InstallApk so that the result callbacks below reach this listener.
        APKUtils.InitPackageInstaller(activity, this);
        print("InitPackageInstaller", "done");
        print("InstallApk", APKUtils.InstallApk(activity, apk.getPath()));
        // The system installer asks the user to confirm, the user does, and the app is installed.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // First answer: confirmation is needed, so the library is expected to open the confirm
        // intent. After the user returns, the second answer reports success to OnInstallSuccess.
        DeviceShadows.answerInstall(activity, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        print("  installer opened", opened(activity));
        leaveAndComeBack();
        DeviceShadows.answerInstall(activity, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));

        // The prompt path has no session; as InstallTest expects, its closing is reported through
        // OnInstallPromptClosed with -1.
        print("PromptInstallAPK", APKUtils.PromptInstallAPK(activity, apk.getPath()));
        print("  installer opened", opened(activity));
        leaveAndComeBack();

        print("OpenHtmlFile", APKUtils.OpenHtmlFile(activity, html.getPath()));
        print("  viewer opened", opened(activity));

        // The device now has the APK's app installed, with a launcher activity and an icon.
        DeviceShadows.installApp(activity, packageName, versionName, false, true);
        // A 4 by 4 green bitmap icon, the kind GetAppIcon is expected to return as Base64 PNG.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.GREEN);
        shadowOf(activity.getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(activity.getResources(), icon));
        print("IsAppInstalled", APKUtils.IsAppInstalled(activity, packageName));
        print("GetAppVersionName", APKUtils.GetAppVersionName(activity, packageName));
        // With false the listing carries no icons.
        print("GetInstalledApps", APKUtils.GetInstalledApps(activity, false));
        print("GetAppIcon", APKUtils.GetAppIcon(activity, packageName));
        print("ExecuteApplication", APKUtils.ExecuteApplication(packageName, activity));
        print("  launched", opened(activity));
        // The uninstall prompt names the package the library resolves, which here is the same
        // installed name.
        APKUtils.PromptUninstallApp(activity, packageName);
        print("PromptUninstallApp", opened(activity));
        APKUtils.DisposePackageInstaller();

        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        // The request is made on the test's own thread, and the soft input state is read without
        // idling the main looper, so the print shows only what had happened by then.
        KeyboardFix.RequestManualKeyboardFallback(activity);
        print("RequestManualKeyboardFallback, keyboard shown",
                shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }
}
