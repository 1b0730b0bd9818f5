package com.talvenix.androidtools;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manual fallback that shows the Android soft keyboard for the focused view
 * when the IME did not show it. Each request gets a version number so that
 * later requests or cancellations invalidate pending ones.
**/
public class KeyboardFix {
    private static final String LOG = "KeyboardFix";
    private static volatile boolean s_EnableQuestKeyboardFallback = true;
    private static final AtomicInteger s_KeyboardFallbackRequestVersion = new AtomicInteger(0);

    /** Enable or disable the Quest keyboard fallback. */
    public static void SetQuestKeyboardFallbackEnabled(boolean enabled) {
        s_EnableQuestKeyboardFallback = enabled;
        if (!enabled) {
            // Bumping the version also drops tasks already queued, even if the fallback is
            // re-enabled before they run and the flag check alone would pass.
            s_KeyboardFallbackRequestVersion.incrementAndGet();
        }
    }

    /** Cancel any pending keyboard fallback. */
    public static void CancelKeyboardFallback() {
        s_KeyboardFallbackRequestVersion.incrementAndGet();
    }

    /** Show the keyboard on the UI thread only if a view is still focused and the IME is not visible. */
    public static void RequestManualKeyboardFallback(final Activity activity) {
        try {
            if (activity == null) {
                Log.i(LOG, "Fallback canceled: no Activity available.");
                return;
            }

            // Each request claims a new version, which the task compares again on the UI thread. A
            // newer request, CancelKeyboardFallback or disabling the fallback in between makes
            // this one do nothing.
            final int requestVersion = s_KeyboardFallbackRequestVersion.incrementAndGet();
            // runOnUiThread runs the task at once when already on the UI thread and otherwise
            // posts it.
            activity.runOnUiThread(() -> {
                try {
                    if (requestVersion != s_KeyboardFallbackRequestVersion.get() || !s_EnableQuestKeyboardFallback) {
                        return;
                    }

                    View currentFocus = activity.getCurrentFocus();
                    if (currentFocus == null || !currentFocus.isFocused() || !currentFocus.hasWindowFocus() || !currentFocus.isShown()) {
                        Log.i(LOG, "Fallback canceled: Android view is unavailable or not focused.");
                        return;
                    }

                    InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager == null || !inputMethodManager.isActive(currentFocus)) {
                        Log.i(LOG, "Fallback canceled: view is not active for the IME.");
                        return;
                    }

                    if (isAndroidImeVisible(currentFocus)) {
                        Log.i(LOG, "Keyboard already visible on Android; no manual call.");
                        return;
                    }

                    // This is checked again right before showSoftInput because other threads may
                    // cancel or disable the fallback while the checks above run.
                    if (requestVersion != s_KeyboardFallbackRequestVersion.get() || !s_EnableQuestKeyboardFallback) {
                        return;
                    }
                    boolean result = inputMethodManager.showSoftInput(currentFocus, 0);
                    Log.i(LOG, "Fallback: showSoftInput(view, 0) -> " + result + ".");
                } catch (Exception error) {
                    Log.e(LOG, "Android error: " + error, error);
                }
            });
        } catch (Exception error) {
            Log.e(LOG, "Unable to schedule fallback: " + error, error);
        }
    }

    /**
     * Check if the keyboard is currently visible on Android.
     */
    public static boolean isAndroidImeVisible(View view) {
        // IME visibility can be queried only from API 30. Below that, or when the view is detached
        // and has no insets, this reports false, so the fallback proceeds.
        if(view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = view.getRootWindowInsets();
            if(insets == null) return false;
            return insets.isVisible(WindowInsets.Type.ime());
        }
        return false;
    }
}
