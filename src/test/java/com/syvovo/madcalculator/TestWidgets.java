package com.syvovo.madcalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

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

    static SharedPreferences prefs(int widgetId) {
        return app().getSharedPreferences("com.syvovo.madcalculator.preferences" + widgetId, Context.MODE_PRIVATE);
    }

    static SharedPreferences appPrefs() {
        return app().getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
    }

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
}
