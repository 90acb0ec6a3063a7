package com.syvovo.madcalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Test helper: places widgets, taps their cells and types into the dialogs they open. */
final class TestWidgets {
    private TestWidgets() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager manager() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Places a widget as the launcher does, and returns its id. */
    static int place() {
        return manager().createWidget(WidgetProvider3x3.class, R.layout.widget_3x3);
    }

    /**
     * Each widget has its own preferences file, named by the shared prefix plus its id, so widget
     * 3 uses "com.syvovo.madcalculator.preferences3". appPrefs, with no suffix, holds app-wide
     * flags such as colour and reward unlocks.
     */
    static SharedPreferences prefs(int widgetId) {
        return app().getSharedPreferences("com.syvovo.madcalculator.preferences" + widgetId, Context.MODE_PRIVATE);
    }

    static SharedPreferences appPrefs() {
        return app().getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
    }

    /**
     * Clicks, broadcasts and updates take effect through main-looper work, so callers idle before
     * asserting on views or preferences.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of a widget view, with the cell's label and value on one line. */
    static String text(int widgetId, int viewId) {
        return ((TextView) manager().getViewFor(widgetId).findViewById(viewId)).getText().toString().replace('\n', ' ');
    }

    /** Taps a widget view and returns the Intent of the activity it started (null for none). */
    static Intent tap(int widgetId, int viewId) {
        manager().getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
        // Removes the oldest recorded start, so each tap normally sees only the activity it
        // started itself.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Steps the widget to a mode with its next button. */
    static void showMode(int widgetId, int mode) {
        while (prefs(widgetId).getInt("chosenMode", 0) != mode) tap(widgetId, R.id.nextButton);
    }

    /** Opens the UserClick dialog of a widget cell, as a tap on it does. */
    static UserClick open(int widgetId, int viewId) {
        return Robolectric.buildActivity(UserClick.class, tap(widgetId, viewId)).setup().get();
    }

    /** Types into the dialog's field and presses done on the keyboard. */
    static void type(UserClick dialog, String text) {
        TextView input = dialog.findViewById(R.id.editText);
        input.setText(text);
        // Done goes through the editor action, the same path the keyboard uses.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Taps a widget cell, types a value into the dialog that opens and presses done. */
    static void enter(int widgetId, int viewId, String text) {
        type(open(widgetId, viewId), text);
    }

    static View view(int widgetId, int viewId) {
        return manager().getViewFor(widgetId).findViewById(viewId);
    }

    /** Taps the view of an activity (or dialog) that shows exactly this text. */
    static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches case-insensitive substrings, so this exact-text and
            // isShown check picks the visible view showing exactly this text. The first such view
            // wins.
            if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Drags a slider to a value and lets go, as the user does. */
    static void slide(SeekBar bar, int value) {
        // Start and stop tracking wrap setProgress so code that reacts only when the slider is
        // released runs, as with a real drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    /** Hands the settings screen a new paid purchase of the product, as the store does after payment. */
    static Preferences buy(int widgetId, String productId) throws Exception {
        Preferences screen = Robolectric.buildActivity(Preferences.class,
                new Intent(app(), Preferences.class).putExtra("widgetId", widgetId)).setup().get();
        // The token includes the product and widget id, so purchases of different products or
        // widgets never share a token. acknowledged false marks it as a fresh purchase.
        String json = new JSONObject().put("productId", productId).put("purchaseState", 1)
                .put("purchaseToken", "token-" + productId + widgetId).put("acknowledged", false).toString();
        // Calls the listener directly with an OK result and an empty signature.
        screen.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(json, "")));
        // Lets main-looper work posted with up to a second's delay by the purchase handling run
        // before returning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }
}
