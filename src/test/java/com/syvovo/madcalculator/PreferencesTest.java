/*
 * Tests the widget's settings screen. Toggles, the decimal spinner and the haptic slider write
 * widget preferences at once, and confirming with OK or back counts a use in timesUsed and
 * finishes. The widget redraws only after the screen is destroyed. The tests also cover the
 * configure entry used when a widget is placed, which must return RESULT_OK with the widget id.
 * They check the buttons that start colours, info, invites and the store, the purchases that
 * remove ads and unlock colours, and the rating dialog that replaces finishing when timesUsed is
 * 70.
 */
package com.syvovo.madcalculator;

import static com.syvovo.madcalculator.TestWidgets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Purchase identifiers passed to buy(), built with Preferences.reverseString.
     */
    private static final String ADS = Preferences.reverseString("23adgdfvdsj_sda");
    private static final String COLORS = Preferences.reverseString("3df3d9fdj3_loc");

    private static Preferences open(int widgetId) {
        return Robolectric.buildActivity(Preferences.class, tap(widgetId, R.id.settingsCell)).setup().get();
    }

    private static int background(int widgetId) {
        // The colour of the rendered widget's inner background; 0 means transparent.
        return ((ColorDrawable) view(widgetId, R.id.widgetInner).getBackground()).getColor();
    }

    @Test
    public void settingsCellStoresSettingsAndWidgetRedrawsOnClose() {
        int id = place();
        // The controller is kept so the test can destroy the screen and then see the redraw.
        ActivityController<Preferences> controller =
                Robolectric.buildActivity(Preferences.class, tap(id, R.id.settingsCell)).setup();
        Preferences screen = controller.get();
        // Both checkboxes start on, so one click each stores false.
        click(screen, "Show background");
        click(screen, "Use local number format");
        ((Spinner) screen.findViewById(R.id.dec_places_spinner_prefs)).setSelection(1);
        idle();
        assertFalse(prefs(id).getBoolean("bgnd", true));
        assertFalse(prefs(id).getBoolean("locale", true));
        assertEquals(1, prefs(id).getInt("decPlaces", 0));
        // The stored change has not reached the widget yet, which still draws a background.
        assertNotEquals(0, background(id));

        click(screen, "OK");
        // OK counts one use, from 0 to 1.
        assertEquals(1, prefs(id).getInt("timesUsed", 0));
        assertTrue(screen.isFinishing());
        controller.destroy();
        idle();
        // Only after destroy and idle does the widget redraw without a background.
        assertEquals(0, background(id));
    }

    @Test
    public void configureScreenStoresHapticStrengthOnRelease() {
        int id = place();
        // The configure action with the widget id is the intent the launcher sends when a widget
        // is placed.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app(), Preferences.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Preferences screen = Robolectric.buildActivity(Preferences.class, configure).setup().get();
        SeekBar slider = screen.findViewById(R.id.haptic_strength_slider);
        // Moving the slider above 0 turns haptics on, stores the strength and vibrates once as a
        // sample. Moving it to 0 turns haptics off again.
        slide(slider, 5);
        assertTrue(prefs(id).getBoolean("hapticFeedback", false));
        assertEquals(5, prefs(id).getInt("hapticStrength", 0));
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        slide(slider, 0);
        assertFalse(prefs(id).getBoolean("hapticFeedback", true));

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A host keeps a newly placed widget only if its configure activity returns RESULT_OK with
        // the widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void opensColoursInfoInviteAndMoreApps() {
        int id = place();
        WidgetProvider3x3.promoDialog = null;
        Preferences screen = open(id);
        click(screen, "Colors");
        IntentForResult colours = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PreferencesColors.class.getName(), colours.intent.getComponent().getClassName());
        assertEquals(id, colours.intent.getIntExtra("widgetId", 0));

        click(screen, "Info");
        Intent info = shadowOf(app()).getNextStartedActivity();
        assertEquals(Info.class.getName(), info.getComponent().getClassName());
        assertEquals(id, info.getIntExtra("widgetId", 0));

        click(screen, "Invite friends");
        IntentForResult invite = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AppInviteInvitation.ACTION, invite.intent.getAction());
        shadowOf(screen).receiveResult(invite.intent, Activity.RESULT_CANCELED, null);
        // A cancelled invite shows the settings screen's own failure text.
        assertEquals(app().getString(R.string.send_failed_preferences), ShadowToast.getTextOfLatestToast());

        // Advancing the main looper two seconds lets delayed work queued by the earlier steps run
        // before the store button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.more_apps_button).performClick();
        assertEquals("market://developer?id=Mad_Apps", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void unpaidPurchasesFailAndChangeNothing() {
        Preferences screen = open(place());
        click(screen, "Remove ads");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error processing your purchase"));
        // Resetting means the second check can only pass on a toast from the second purchase.
        ShadowToast.reset();
        click(screen, "Unlock all colors");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error processing your purchase"));
        // Neither flag changes: ads stay on and colours stay locked.
        assertTrue(appPrefs().getBoolean("ads", true));
        assertFalse(appPrefs().getBoolean("fullColors", false));
    }

    @Test
    public void paidPurchasesBecomeOwned() throws Exception {
        int id = place();
        Preferences screen = buy(id, ADS);
        assertFalse(appPrefs().getBoolean("ads", true));
        assertEquals("All ads have been removed!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.adView_container_prefs).getVisibility());

        screen = buy(id, COLORS);
        assertTrue(appPrefs().getBoolean("fullColors", false));
        assertEquals(View.GONE, screen.findViewById(R.id.exhibit_explanation_prefs).getVisibility());

        // Opening the screen again does not undo what was bought.
        open(id);
        assertFalse(appPrefs().getBoolean("ads", true));
        assertTrue(appPrefs().getBoolean("fullColors", false));
    }

    @Test
    public void backActsAsConfirm() {
        int id = place();
        Preferences screen = open(id);
        // Back acts like OK: it counts one use and finishes.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, prefs(id).getInt("timesUsed", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ratingDialogAfterSeventyConfirms() {
        int id = place();
        int[] buttons = {R.id.dialog_button_rate, R.id.dialog_button_share, R.id.dialog_button_no_thanks, R.id.dialog_button_later};
        // Expected timesUsed after each button: rate and no thanks set -1, share leaves 70, and
        // later sets 0.
        int[] timesUsed = {-1, 70, -1, 0};
        // Rate opens the store page and share starts the invite flow; the other two buttons start
        // nothing.
        String[] opens = {"market://details?id=com.syvovo.madcalculator", AppInviteInvitation.ACTION, null, null};
        for (int i = 0; i < buttons.length; i++) {
            // Each round resets the count so that OK shows the dialog again.
            prefs(id).edit().putInt("timesUsed", 70).commit();
            Preferences screen = open(id);
            click(screen, "OK");
            // At this count, OK shows the rating dialog instead of finishing.
            assertFalse(screen.isFinishing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app().getString(R.string.enjoying_app_20),
                    ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
            dialog.findViewById(buttons[i]).performClick();
            assertEquals(timesUsed[i], prefs(id).getInt("timesUsed", 0));
            assertTrue(screen.isFinishing());
            Intent started = shadowOf(app()).getNextStartedActivity();
            // The store link is compared by its data, the invite by its action, and a missing
            // start as null.
            assertEquals(opens[i], started == null ? null : i == 0 ? started.getDataString() : started.getAction());
        }
    }
}
