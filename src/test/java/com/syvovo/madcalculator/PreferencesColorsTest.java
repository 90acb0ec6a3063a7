/*
 * Tests the colours screen reached from a widget's settings. Colour pickers and transparency bars
 * store per-mode preferences whose keys end in the mode number. Next and Prev step through the
 * modes of R.array.defaultModes, and modes past 0 stay locked until the colours purchase. open()
 * goes through the settings screen and keeps that screen and its for-result intent in fields, so a
 * test can later hand the colours screen's result back to settings. WidgetProvider3x3.layoutMode
 * is static and shared, so it is reset after every test.
 */
package com.syvovo.madcalculator;

import static com.syvovo.madcalculator.TestWidgets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesColorsTest {
    private Preferences settings;
    /**
     * The request that started PreferencesColors. receiveResult needs it to route a result back to
     * settings.
     */
    private IntentForResult opened;

    @After
    public void resetLayout() {
        // If left at 3, layoutMode would change mode stepping in later tests.
        WidgetProvider3x3.layoutMode = 0;
    }

    /** Opens the colours screen from the widget's settings, as the user does. */
    private PreferencesColors open(int widgetId) {
        settings = Robolectric.buildActivity(Preferences.class, tap(widgetId, R.id.settingsCell)).setup().get();
        // The colours screen is started for a result, so the start is only recorded; the screen is
        // then built from that intent.
        click(settings, "Colors");
        opened = shadowOf(settings).getNextStartedActivityForResult();
        return Robolectric.buildActivity(PreferencesColors.class, opened.intent).setup().get();
    }

    private static void clickInDialog(String text) {
        // Finds the button by its text inside the newest dialog's decor view.
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
    }

    private static String modeName(Activity screen) {
        return ((TextView) screen.findViewById(R.id.modeName)).getText().toString();
    }

    private static String[] modes() {
        return app().getResources().getStringArray(R.array.defaultModes);
    }

    /** Picks white (top) or black (bottom) in the picker's saturation-brightness square and presses OK. */
    private static void pick(boolean white) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // y 0 is the top of the square and the full measured height is its bottom. x 0 sets no
        // saturation, giving white or black.
        float y = white ? 0 : square.getMeasuredHeight();
        long now = SystemClock.uptimeMillis();
        square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        // OK stores the colour, and idle() runs what it posts.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pickersAndBarsStoreColoursOfTheMode() {
        int id = place();
        PreferencesColors screen = open(id);
        SharedPreferences prefs = prefs(id);
        SeekBar border = screen.findViewById(R.id.borderTransSeekBar);
        // Ending a touch without moving stores the bar's starting value, 80 for the mode 0 border.
        shadowOf(border).getOnSeekBarChangeListener().onStopTrackingTouch(border);
        assertEquals(80, prefs.getInt("borderTrans0", 0));
        click(screen, "Background color");
        pick(true);
        assertEquals(0xFFFFFFFF, prefs.getInt("bgndColor0", 0));
        // A white background is recorded as not dark.
        assertFalse(prefs.getBoolean("bgndIsDark0", true));
        click(screen, "Border color");
        pick(false);
        assertEquals(0xFF000000, prefs.getInt("borderColor0", 0));
        click(screen, "Text color");
        pick(false);
        assertEquals(0xFF000000, prefs.getInt("textColor0", 0));

        // Each bar stores its new value under its mode 0 key.
        slide(screen.findViewById(R.id.bgndTransSeekBar), 40);
        slide(screen.findViewById(R.id.borderTransSeekBar), 30);
        assertEquals(40, prefs.getInt("bgndTrans0", 0));
        assertEquals(30, prefs.getInt("borderTrans0", 0));
    }

    @Test
    public void modesStepBothWaysAndSkipModeZeroInLayoutThree() {
        PreferencesColors screen = open(place());
        assertEquals(modes()[0], modeName(screen));
        click(screen, "Next");
        assertEquals(modes()[1], modeName(screen));
        click(screen, "Prev");
        // Two Prev steps from mode 1 wrap past 0 to mode 5, the last of the six modes.
        click(screen, "Prev");
        assertEquals(modes()[5], modeName(screen));

        // In layout 3, mode 0 is skipped both ways: Next from 5 lands on 1, and Prev from 1 lands
        // on 5.
        WidgetProvider3x3.layoutMode = 3;
        click(screen, "Next");
        assertEquals(modes()[1], modeName(screen));
        click(screen, "Prev");
        assertEquals(modes()[5], modeName(screen));
    }

    @Test
    public void lockedModesOfferTheColoursPurchase() {
        PreferencesColors screen = open(place());
        // Without the purchase, copying shows the purchase offer even from mode 0; Later closes
        // it.
        screen.findViewById(R.id.copyBgndButton).performClick();
        clickInDialog("Later");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        click(screen, "Next");
        // From mode 1 on, the bars are disabled and a colour button opens the purchase offer
        // instead of a picker.
        assertFalse(screen.findViewById(R.id.bgndTransSeekBar).isEnabled());
        click(screen, "Background color");
        assertEquals(app().getString(R.string.enableFullColors), ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.dialogTxt)).getText().toString());
        clickInDialog("Next");
        // Accepting finishes the screen with RESULT_OK, and settings starts the purchase on that
        // result.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Delivering the result by hand stands in for the system returning to settings.
        shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_OK, null);
        // Without a paid purchase it fails with an error toast, and fullColors stays false.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error processing your purchase"));
        assertFalse(appPrefs().getBoolean("fullColors", false));
    }

    @Test
    public void copyToAllModesAfterConfirming() throws Exception {
        int id = place();
        // The same purchase identifier that the locked test tries is bought here, which unlocks
        // the other modes.
        buy(id, Preferences.reverseString("3df3d9fdj3_loc"));
        PreferencesColors screen = open(id);
        SharedPreferences prefs = prefs(id);
        slide(screen.findViewById(R.id.bgndTransSeekBar), 40);
        screen.findViewById(R.id.copyBgndButton).performClick();
        // Cancel copies nothing, so mode 5 has no key yet.
        clickInDialog("Cancel");
        assertFalse(prefs.contains("bgndTrans5"));

        for (int button : new int[]{R.id.copyBgndButton, R.id.copyBorderButton, R.id.copyTxtButton}) {
            screen.findViewById(button).performClick();
            clickInDialog("Copy");
        }
        // Every other mode now holds mode 0's values: transparency 40, the default background and
        // text colours, and the border transparency of 80.
        for (int mode = 1; mode < 6; mode++) {
            assertEquals(40, prefs.getInt("bgndTrans" + mode, 0));
            assertEquals(WidgetProvider3x3.defaultBgndColors[0], prefs.getInt("bgndColor" + mode, 0));
            assertEquals(80, prefs.getInt("borderTrans" + mode, 0));
            assertEquals(WidgetProvider3x3.defaultTextColors[0], prefs.getInt("textColor" + mode, 0));
        }
        click(screen, "Next");
        // With the purchase, mode 1's bars are enabled.
        assertTrue(screen.findViewById(R.id.bgndTransSeekBar).isEnabled());
    }
}
