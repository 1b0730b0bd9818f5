/*
 * Robolectric tests of KeyboardFix's fallback, which shows the soft keyboard for the focused text
 * field when asked from another thread. Each test shows a focused field in a focused window, makes
 * the request on a separate thread and joins it. It then idles the main looper before reading the
 * IME shadow. tearDown turns the fallback back on, since one test leaves it off through a static
 * call.
 */
package com.talvenix.androidtools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 12: the soft keyboard fallback. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardFixTest {
    private Activity activity;

    /** A text field for which the IME reports the keyboard shown already. */
    static class FieldWithKeyboard extends EditText {
        FieldWithKeyboard(Context context) {
            super(context);
        }

        /**
         * Reporting the IME insets as visible is how this field claims the keyboard is already up.
         */
        @Override
        public WindowInsets getRootWindowInsets() {
            return new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build();
        }
    }

    /** Shows a text field in a focused window, focused, as a device does after a tap on it. */
    private void showFocusedField(boolean keyboardVisible) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        EditText field = keyboardVisible ? new FieldWithKeyboard(activity) : new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        // requestFocus alone does not make the activity report a focused view; setCurrentFocus
        // does that. windowFocusChanged gives the window focus, which the Ime shadow also requires
        // before it counts the view as active.
        shadowOf(activity).setCurrentFocus(field);
        controller.windowFocusChanged(true);
    }

    /** Asks for the keyboard from another thread, as the Unity app does. */
    private void request() throws InterruptedException {
        Thread unityThread = new Thread(() -> KeyboardFix.RequestManualKeyboardFallback(activity));
        unityThread.start();
        // Joining means the request call has returned before the test goes on. Work it posts to
        // the main thread runs only once keyboardShown idles the looper.
        unityThread.join();
    }

    private boolean keyboardShown() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @After
    public void tearDown() {
        KeyboardFix.SetQuestKeyboardFallbackEnabled(true);
    }

    @Test
    public void keyboardIsShownForTheFocusedField() throws Exception {
        showFocusedField(false);
        request();
        assertTrue(keyboardShown());
    }

    /**
     * Three ways to get no keyboard: a cancel after a request, a disable and re-enable between a
     * request and the idle, and a request made while disabled. Since nothing runs before
     * keyboardShown idles, each case checks that the pending request was dropped and not merely
     * delayed.
     */
    @Test
    public void cancelOrDisableDropsPendingRequests() throws Exception {
        showFocusedField(false);
        request();
        KeyboardFix.CancelKeyboardFallback();
        assertFalse(keyboardShown());

        request();
        KeyboardFix.SetQuestKeyboardFallbackEnabled(false);
        KeyboardFix.SetQuestKeyboardFallbackEnabled(true);
        assertFalse(keyboardShown());

        KeyboardFix.SetQuestKeyboardFallbackEnabled(false);
        request();
        assertFalse(keyboardShown());
    }

    /**
     * Nothing is expected to show when no view is focused, or when the field reports the keyboard
     * as already visible. The second call to showFocusedField builds a fresh activity, so the
     * cases do not share state.
     */
    @Test
    public void nothingIsShownWithoutFocusedFieldOrWithKeyboardVisible() throws Exception {
        showFocusedField(false);
        shadowOf(activity).setCurrentFocus(null);
        request();
        assertFalse(keyboardShown());

        showFocusedField(true);
        request();
        assertFalse(keyboardShown());
    }
}
