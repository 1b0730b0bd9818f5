package com.talvenix.androidtools;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class APKUtils {

    private static final String LOG = "APKUtils";

    /**
     * Returns the OS SDK version.
     */
    public static int GetSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Ask the OS to grant write/read permissions to all files on the device. This
     * will only work with Android 11 and above. Otherwise, it simply request
     * permission to write to the file system (this is NOT enough on recent
     * versions of Android).
     *
     * @param unityActivity The current activity
     */
    public static void RequestManageAppAllFilesPermission(Activity unityActivity) {
        // From Android 11 (API 30) broad file access is granted only on the settings screen opened
        // here. The call returns before the user decides, so HasManageFilesPermission must be
        // checked again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + unityActivity.getPackageName()));
            unityActivity.startActivity(intent);
        } else {
            // Below API 30 the runtime prompt is used, and its result is delivered to the
            // activity, not returned here.
            unityActivity.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    101);
        }
    }

    /**
     * Check if we have enough permissions to manage all files on the device.
     *
     * @param unityActivity The current activity
     */
    public static boolean HasManageFilesPermission(Activity unityActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            // Both read and write must be granted, and either one alone counts as no permission.
            return (unityActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && unityActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Register a listener to get the result the next time InstallApk is called.
     */
    public static void InitPackageInstaller(Context context, InstallResultListener listener) {
        PackageInstallerHelper.Init(context, listener);
    }

    /**
     * Dispose the package installer initialized with InitPackageInstaller.
     */
    public static void DisposePackageInstaller() {
        PackageInstallerHelper.Dispose();
    }

    /**
     * Get the app unique bundle id for the application stored in the apk.
     *
     * @param unityActivity The current activity
     * @param apkFilePath   The path to the apk file.
     */
    public static String GetApkPackageName(Activity unityActivity, String apkFilePath) {
        if (!new File(apkFilePath).exists()) {
            Log.e(LOG, "[GetApkPackageName] APK file not found: " + apkFilePath);
            return null;
        }
        PackageManager pm = unityActivity.getPackageManager();
        // A null result means the file exists but could not be parsed as an APK.
        PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, 0);
        if (info == null) {
            Log.e(LOG, "Could not parse APK: " + apkFilePath);
            return null;
        }
        return info.packageName;
    }

    /**
     * Get the version name of the app stored in the apk.
     * 
     * @param unityActivity The current activity
     * @param apkFilePath   The path to the apk file.
     * @return the version name, or null if the apk is missing or unreadable
     */
    public static String GetApkVersionName(Activity unityActivity, String apkFilePath) {
        if (!new File(apkFilePath).exists()) {
            Log.e(LOG, "[GetApkVersionName] APK file not found: " + apkFilePath);
            return null;
        }
        PackageManager pm = unityActivity.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, 0);
        if (info == null) {
            Log.e(LOG, "Could not parse APK: " + apkFilePath);
            return null;
        }
        // versionName can itself be null if the APK declares none.
        return info.versionName;
    }

    /**
     * Install the apk located at the given path. This function will be asynch and
     * will return true if the call was successful.
     *
     * @param unityActivity The current activity
     * @param apkFilePath   The path to the apk file.
     */
    public static boolean InstallApk(Activity unityActivity, String apkFilePath) {
        Log.i(LOG, "Installing apk " + apkFilePath);

        File apkFile = new File(apkFilePath);
        if (!apkFile.exists()) {
            Log.e(LOG, "[InstallApk] APK file not found: " + apkFilePath);
            return false;
        }

        try {
            // Returning true only means the request was handed over without an exception. The
            // install outcome arrives later through the listener registered with
            // InitPackageInstaller.
            PackageInstallerHelper.InstallApk(unityActivity, apkFile);
        } catch (Exception ex) {
            Log.e(LOG, "Unable to install the apk", ex);
            return false;
        }

        return true;
    }

    /**
     * Show the system "Install unknown app" prompt for the given APK.
     *
     * @param unityActivity The current activity
     * @param apkFilePath   The path to the apk file.
     */
    public static boolean PromptInstallAPK(Activity unityActivity, String apkFilePath) {
        Log.i(LOG, "Installing apk " + apkFilePath);

        File apkFile = new File(apkFilePath);
        if (!apkFile.exists()) {
            Log.e(LOG, "[PromptInstallAPK] APK file not found: " + apkFilePath);
            return false;
        }

        try {
            // The file is exposed as a content URI through ApkFileProvider, and
            // FLAG_GRANT_READ_URI_PERMISSION below lets the installer read it.
            Uri apkUri = ApkFileProvider.getUriForFile(unityActivity, apkFile);

            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
            promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Arm the prompt-tracking state before startActivity() so that it is
            // already in place when the prompt is shown.
            PackageInstallerHelper.armPromptTracking(-1);
            unityActivity.startActivity(promptInstall);

            Log.i(LOG, "Install prompt shown for " + apkFilePath);
            return true;
        } catch (Exception ex) {
            // No prompt was shown, cancel the prompt tracking.
            PackageInstallerHelper.cancelPromptTracking();
            Log.e(LOG, "Unable to install the apk " + apkFilePath, ex);
            return false;
        }
    }

    /**
     * Open an HTML file in a viewer app via ACTION_VIEW, through ApkFileProvider.
     *
     * @param unityActivity The current activity
     * @param htmlFilePath  Absolute path to the .html file on disk.
     */
    public static boolean OpenHtmlFile(Activity unityActivity, String htmlFilePath) {
        File htmlFile = new File(htmlFilePath);
        // Directories are rejected as well as missing paths.
        if (!htmlFile.exists() || !htmlFile.isFile()) {
            Log.e(LOG, "[OpenHtmlFile] File not found or not a file: " + htmlFilePath);
            return false;
        }

        try {
            Uri htmlUri = ApkFileProvider.getUriForFile(unityActivity, htmlFile);

            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(htmlUri, "text/html");
            // setFlags replaces any earlier flags, so NEW_TASK and the read grant are the only
            // ones set.
            viewIntent.setFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

            unityActivity.startActivity(viewIntent);

            Log.i(LOG, "[OpenHtmlFile] Started viewer for " + htmlFilePath);
            return true;
        } catch (ActivityNotFoundException ex) {
            Log.e(LOG, "[OpenHtmlFile] No app can handle text/html for: " + htmlFilePath, ex);
            return false;
        } catch (Exception ex) {
            Log.e(LOG, "[OpenHtmlFile] Failed to open: " + htmlFilePath, ex);
            return false;
        }
    }

    /**
     * Get all installed applications as a JSON array.
     * Each object contains: packageName, label, versionName, and optionally icon.
     *
     * @param unityActivity The current activity
     * @param includeIcons Whether to include icon data (may increase response size)
     * @return JSON string array of installed applications
     */
    public static String GetInstalledApps(Activity unityActivity, boolean includeIcons) {
        // Use a Set to track seen package names and ensure uniqueness
        Set<String> seenPackages = new HashSet<>();

        PackageManager pm = unityActivity.getPackageManager();
        JSONArray result = new JSONArray();

        try {
            // First pass: Get all apps with launcher activities (these are user-visible apps shown on home screen)
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launcherApps = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? pm.queryIntentActivities(mainIntent, PackageManager.ResolveInfoFlags.of(0))
                    : pm.queryIntentActivities(mainIntent, 0);

            // This pass does not filter system apps, so system apps with a launcher entry are
            // listed. The second pass adds only non-system ones.
            for (ResolveInfo resolveInfo : launcherApps) {
                String packageName = resolveInfo.activityInfo.packageName;
                // An app with several launcher activities is listed once.
                if (!seenPackages.add(packageName)) {
                    continue;
                }

                JSONObject appInfo = new JSONObject();
                appInfo.put("packageName", packageName);
                CharSequence label = resolveInfo.loadLabel(pm);
                appInfo.put("label", label != null ? label.toString() : packageName);

                // Get version using PackageManager
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    // versionName may be null, and "unknown" keeps the field a string in every
                    // entry.
                    appInfo.put("versionName", packageInfo.versionName != null ? packageInfo.versionName : "unknown");
                } catch (PackageManager.NameNotFoundException ex) {
                    appInfo.put("versionName", "unknown");
                }

                if (includeIcons) {
                    String icon = GetAppIconBase64(pm, packageName);
                    // When the icon is null, JSONObject.put removes the key, so "icon" is absent
                    // for that app rather than null.
                    appInfo.put("icon", icon);
                }

                result.put(appInfo);
            }
        } catch (Exception ex) {
            // A failure here is only logged, and the second pass still runs and adds what it can.
            Log.e(LOG, "Failed to get launcher apps", ex);
        }

        try {
            // Second pass: Get remaining non-system apps that might not have launcher activities
            List<ApplicationInfo> allPackages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
                : pm.getInstalledApplications(0);

            for (ApplicationInfo appInfo : allPackages) {
                String packageName = appInfo.packageName;

                // Skip if already added or if it's a system app
                if (seenPackages.contains(packageName) || IsSystemPackage(appInfo)) {
                    continue;
                }

                JSONObject appJson = new JSONObject();
                appJson.put("packageName", packageName);
                CharSequence appLabel = pm.getApplicationLabel(appInfo);
                appJson.put("label", appLabel != null ? appLabel.toString() : packageName);

                // Get version using PackageManager
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    appJson.put("versionName", packageInfo.versionName != null ? packageInfo.versionName : "unknown");
                } catch (PackageManager.NameNotFoundException ex) {
                    appJson.put("versionName", "unknown");
                }

                if (includeIcons) {
                    String icon = GetAppIconBase64(pm, packageName);
                    appJson.put("icon", icon);
                }

                result.put(appJson);
                seenPackages.add(packageName);
            }

            return result.toString();
        } catch (Exception ex) {
            Log.e(LOG, "Failed to get installed apps", ex);
            // Any exception in the second pass discards everything collected so far, including
            // first-pass entries.
            return "[]";
        }
    }

    /**
     * Returns the application icon as a Base64-encoded PNG.
     * Returns null if the icon cannot be retrieved.
     */
    public static String GetAppIcon(Activity unityActivity, String packageName) {
        byte[] bytes = GetAppIconBytes(unityActivity, packageName);
        // NO_WRAP keeps the Base64 text on one line with no newline characters.
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Returns the application icon as a raw PNG byte array.
     * Returns null if the icon cannot be retrieved.
     */
    public static byte[] GetAppIconBytes(Activity unityActivity, String packageName) {
        PackageManager pm = unityActivity.getPackageManager();
        // Normalized names resolve to the installed package, as in the other lookups.
        String effectivePackageName = resolvePackageName(pm, packageName);
        if (effectivePackageName == null) {
            Log.e(LOG, "Package not found: " + packageName);
            return null;
        }
        return renderIconBytes(pm, effectivePackageName);
    }

    /**
     * Renders a package icon to PNG bytes. Returns null if the package is missing or its drawable
     * is neither a BitmapDrawable nor an AdaptiveIconDrawable. Only NameNotFoundException is
     * caught here, and any other exception reaches the caller.
     */
    private static byte[] renderIconBytes(PackageManager pm, String packageName) {
        try {
            Drawable drawable = pm.getApplicationIcon(packageName);

            Bitmap bitmap;

            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable instanceof AdaptiveIconDrawable) {
                // Handle adaptive icons (Android 8.0+)
                AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) drawable;
                Drawable background = adaptiveIcon.getBackground();
                Drawable foreground = adaptiveIcon.getForeground();
                bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Background is drawn before foreground so the foreground layer ends up on top.
                // Both use the same square bounds on one canvas, as the layers are square.
                background.setBounds(0, 0, 300, 300);
                background.draw(canvas);
                foreground.setBounds(0, 0, 300, 300);
                foreground.draw(canvas);
            } else {
                Log.i(LOG, "Cannot process the bitmap for the package " + packageName);
                return null;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(LOG, "Package not found: " + packageName, ex);
        }

        return null;
    }

    private static String GetAppIconBase64(PackageManager pm, String packageName) {
        byte[] bytes = renderIconBytes(pm, packageName);
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Maps a requested name to an installed package name, or returns null. An exact,
     * case-sensitive lookup is tried first, and all installed apps are scanned only when it fails.
     */
    private static String resolvePackageName(PackageManager pm, String requestedPackageName) {
        if (requestedPackageName == null)
            return null;

        try {
            pm.getPackageInfo(requestedPackageName, 0);
            return requestedPackageName;
        } catch (PackageManager.NameNotFoundException e) {
            // The flags-object overload exists from API 33 (TIRAMISU) on, and the int overload is
            // used below that.
            List<ApplicationInfo> installedApps = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
                    : pm.getInstalledApplications(0);

            String fallbackSameProductPackage = null;
            String requestedProductReference = normalizeProductReference(requestedPackageName);
            for (ApplicationInfo appInfo : installedApps) {
                // A case-insensitive exact match returns at once and wins even over a same-product
                // candidate recorded earlier in the scan.
                if (appInfo.packageName.equalsIgnoreCase(requestedPackageName)) {
                    return appInfo.packageName;
                }

                // Otherwise the first package containing "dec.unity" in any case whose product
                // reference equals the requested one is kept as the fallback. Later candidates are
                // ignored, so the result depends on the order getInstalledApplications returns.
                if (fallbackSameProductPackage == null
                        && requestedProductReference != null
                        && appInfo.packageName.toLowerCase().contains("dec.unity")
                        && requestedProductReference.equals(normalizeProductReference(appInfo.packageName))) {
                    fallbackSameProductPackage = appInfo.packageName;
                }
            }

            // Null when neither an exact nor a same-product match is installed.
            return fallbackSameProductPackage;
        }
    }

    private static String normalizeProductReference(String packageName) {
        // Null or empty input yields null, and callers treat null as having no product reference.
        if (packageName == null || packageName.isEmpty())
            return null;

        // Strips a leading DEC.Unity prefix in any case, then trailing zeros, then lowercases.
        // Example: "DEC.Unity.Test500" keeps segment "Test500", then "Test5", then "test5";
        // "dec.unity.test5" also gives "test5", so both names count as one product. Only the third
        // segment is kept, so "DEC.Unity.Test5.extra" gives "test5" too. Names without the prefix
        // keep every segment: "com.example.app10" gives "com.example.app1".
        String[] segments = packageName.split("\\.");
        if (segments.length >= 3 && segments[0].equalsIgnoreCase("DEC") && segments[1].equalsIgnoreCase("Unity")) {
            packageName = segments[2];
        }

        int end = packageName.length();
        // Every trailing zero is removed, so "Test1", "Test10" and "Test100" all reduce to
        // "test1".
        while (end > 0 && packageName.charAt(end - 1) == '0') {
            end--;
        }

        // A name made only of zeros, e.g. "DEC.Unity.000", leaves nothing and yields null, which
        // never matches.
        if (end == 0)
            return null;

        return packageName.substring(0, end).toLowerCase();
    }

    private static boolean IsSystemPackage(PackageInfo pkgInfo) {
        if ((pkgInfo != null) && (pkgInfo.applicationInfo != null)) {
            return IsSystemPackage(pkgInfo.applicationInfo);
        } else {
            return false;
        }
    }

    private static boolean IsSystemPackage(ApplicationInfo applicationInfo) {
        return applicationInfo != null
                && ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Check if a package is installed.
     *
     * @param unityActivity The current activity
     * @param packageName   The package name to check (can be normalized name like
     *                      "dec.unity.test5" or actual package name)
     * @return true if the app is installed
     */
    public static boolean IsAppInstalled(Activity unityActivity, String packageName) {
        PackageManager pm = unityActivity.getPackageManager();
        // This is also true when only a same-product fallback is installed, e.g. asking for
        // "dec.unity.test5" while "DEC.Unity.Test500" is installed.
        return resolvePackageName(pm, packageName) != null;
    }

    /**
     * Get the version name of the currently installed app.
     *
     * @param unityActivity The current activity
     * @param packageName   The package name of the app to retrieve the version name
     * @return the version name, or null if the app is not installed.
     */
    public static String GetAppVersionName(Activity unityActivity, String packageName) {
        PackageManager pm = unityActivity.getPackageManager();
        String effectivePackageName = resolvePackageName(pm, packageName);
        if (effectivePackageName == null) {
            return null;
        }

        try {
            PackageInfo packageInfo = pm.getPackageInfo(effectivePackageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Prompt the user to uninstall an app.
     *
     * @param unityActivity The current activity
     * @param packageName   The package name of the app to uninstall
     */
    public static void PromptUninstallApp(Activity unityActivity, String packageName) {
        try {
            Log.i(LOG, "Uninstall app " + packageName);

            PackageManager pm = unityActivity.getPackageManager();
            // Resolving first lets normalized names reach the installed package. The outcome of
            // the uninstall dialog is not reported back.
            String effectivePackageName = resolvePackageName(pm, packageName);
            if (effectivePackageName != null) {
                Uri packageUri = Uri.parse("package:" + effectivePackageName);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                unityActivity.startActivity(uninstallIntent);
            } else {
                Log.i(LOG, "Unable to uninstall the app " + packageName + " because it's not installed");
            }
        } catch (Exception ex) {
            // Errors are only logged, and the caller gets no signal.
            Log.e(LOG, "Failed to uninstall an app", ex);
        }
    }

    /**
     * Launch an application by its package name.
     * <p>
     * Return codes:
     * 0 = ok
     * 2 = the package is not installed, or launching it failed
     * -1 = the package is not launchable
     *
     * @param packageName   The package name of the application to launch
     * @param unityActivity The current activity
     * @return 0 if successful, an error code otherwise
     */
    public static int ExecuteApplication(String packageName, Activity unityActivity) {
        try {
            PackageManager pm = unityActivity.getPackageManager();
            if (pm != null) {
                String effectivePackageName = resolvePackageName(pm, packageName);
                // Code 2 covers names that neither exist exactly nor match a same-product package.
                if (effectivePackageName == null)
                    return 2;

                // getLaunchIntentForPackage returns null for a package with no launchable
                // activity, which falls through to -1.
                Intent launchIntent = pm.getLaunchIntentForPackage(effectivePackageName);
                if (launchIntent != null) {
                    unityActivity.startActivity(launchIntent);
                    return 0;
                }
            }

            // no package manager or no launch intent
            return -1;

        } catch (Exception ex) {
            // Any exception, including one from startActivity, maps to 2, the same code as not
            // installed.
            Log.e(LOG, "Failed to launch app: " + packageName, ex);
            return 2;
        }
    }
}
