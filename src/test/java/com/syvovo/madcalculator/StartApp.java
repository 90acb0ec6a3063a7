/*
 * Runs one scripted session under Robolectric and prints it to standard output rather than
 * asserting anything. It places a 3x3 widget, prints its visible texts, steps it with the next
 * button and prints again, taps the first cell and builds UserClick from the Intent that tap
 * started, then builds the launcher activity. printTexts walks each view tree depth first and is
 * the only output path.
 */
package com.syvovo.madcalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start command's runner (not a test): places one widget in Robolectric, prints what it
 * shows, taps a field and prints the input dialog that opens, then opens the launcher popup.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * A hidden view is skipped together with its whole subtree, so text in GONE rows is never
     * printed; newlines become spaces so a two-line cell prints on one line.
     */
    private static void printTexts(String indent, View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(indent, ((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widgetId = widgets.createWidget(WidgetProvider3x3.class, R.layout.widget_3x3);
        View widget = widgets.getViewFor(widgetId);
        System.out.println("Widget " + widgetId + " shows:");
        printTexts("  ", widget);

        widget.findViewById(R.id.nextButton).performClick();
        // The next button's work is queued on the main looper, so it has to run before getViewFor
        // returns the redrawn view.
        shadowOf(Looper.getMainLooper()).idle();
        widget = widgets.getViewFor(widgetId);
        System.out.println("After next, the widget shows:");
        printTexts("  ", widget);

        widget.findViewById(R.id.cell00).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Tapping the first field opens " + opened.getComponent().getShortClassName()
                + " (type " + opened.getIntExtra("type", -1) + "), showing:");
        // Building the activity from the started Intent keeps its type extra, so the dialog shown
        // is the one that tap asked for.
        Activity dialog = Robolectric.buildActivity(UserClick.class, opened).setup().get();
        printTexts("  ", dialog.findViewById(R.id.parentLayout));

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity iconApp = Robolectric.buildActivity(IconApp.class, launcher).setup().get();
        System.out.println("The launcher icon opens " + iconApp.getClass().getSimpleName() + ", showing:");
        printTexts("  ", iconApp.findViewById(R.id.icon_app_container));
    }
}
