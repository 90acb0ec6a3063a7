/*
 * Checks the 3x3 widget as the launcher sees it. It covers first placement, stepping modes with
 * wrap-around, and which cells open UserClick or other screens carrying the widget id. It also
 * covers redraws driven by an update broadcast that read number format and colour preferences, and
 * the tip mode's arithmetic. Tests write preferences straight into the widget's own file or the
 * app-wide file, call redraw so the provider rebuilds the views, then read texts, visibility and
 * background colours back.
 */
package com.syvovo.madcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Sends an app-widget update broadcast for this one id to the provider, then idles so the
     * rebuilt views are in place before they are read.
     */
    private static void redraw(int id) {
        TestWidgets.app().sendBroadcast(new Intent(TestWidgets.app(), WidgetProvider3x3.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("widget_ids", new int[]{id}));
        TestWidgets.idle();
    }

    private static void assertOpens(Class<?> screen, int id, Intent opened) {
        // A screen opened from a cell must target the given class and carry the widget's id as the
        // widgetId extra.
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra("widgetId", -1));
    }

    private static int background(int id, int viewId) {
        // Reads the background as a solid colour, which holds only while it is a ColorDrawable.
        return ((ColorDrawable) TestWidgets.view(id, viewId).getBackground()).getColor();
    }

    private static int textColor(int id) {
        return ((TextView) TestWidgets.view(id, R.id.cell00)).getCurrentTextColor();
    }

    @Test
    public void placedWidgetShowsUnitsModeAndStoresModeZero() {
        int id = TestWidgets.place();
        // A new widget stores mode 0 and is titled Custom, with row3 shown and row4 gone.
        assertEquals(0, TestWidgets.prefs(id).getInt("chosenMode", -1));
        assertEquals("Custom", TestWidgets.text(id, R.id.widgetTitle));
        assertEquals("Category Area", TestWidgets.text(id, R.id.cell00));
        assertEquals(View.VISIBLE, TestWidgets.view(id, R.id.row3).getVisibility());
        assertEquals(View.GONE, TestWidgets.view(id, R.id.row4).getVisibility());
    }

    @Test
    public void previousAndNextStepTheModeAndWrap() {
        int id = TestWidgets.place();
        // Previous from mode 0 wraps to 5; two nexts then go from 5 to 0 to 1, the Tip mode with
        // an empty bill of 0.00.
        TestWidgets.tap(id, R.id.prevButton);
        assertEquals(5, TestWidgets.prefs(id).getInt("chosenMode", -1));
        assertEquals("Units", TestWidgets.text(id, R.id.widgetTitle));
        TestWidgets.tap(id, R.id.nextButton);
        TestWidgets.tap(id, R.id.nextButton);
        assertEquals(1, TestWidgets.prefs(id).getInt("chosenMode", -1));
        assertEquals("Tip", TestWidgets.text(id, R.id.widgetTitle));
        assertEquals("Bill 0.00", TestWidgets.text(id, R.id.cell00));
    }

    @Test
    public void everyFieldCellOpensUserClickForThatField() {
        int id = TestWidgets.place();
        Resources res = TestWidgets.app().getResources();
        String[] units = res.getStringArray(R.array.convTitleArray);
        // Labels per mode, indexed by the type extra each cell's Intent carries; modes 0 and 5
        // share the unit category titles and mode 4 uses the short rate names.
        String[][] labels = {units,
                {res.getString(R.string.showTip), res.getString(R.string.split), res.getString(R.string.percent),
                        res.getString(R.string.dollarsEach), res.getString(R.string.total)},
                {res.getString(R.string.price), res.getString(R.string.discount), res.getString(R.string.savings),
                        res.getString(R.string.finalPrice)},
                {res.getString(R.string.amount), res.getString(R.string.interest_rate),
                        res.getString(R.string.loanPeriod), res.getString(R.string.frequency)},
                res.getStringArray(R.array.fxRateArrayShort), units};
        for (int mode = 0; mode < 6; mode++) {
            TestWidgets.showMode(id, mode);
            Set<Integer> types = new HashSet<>();
            for (int cell = 0; cell < 30; cell++) {
                // Maps the cell index to the id cellRC with row cell / 5 and column cell % 5, so
                // cell 7 gives cell12; six rows of five cover all 30.
                int cellId = res.getIdentifier("cell" + cell / 5 + cell % 5, "id", TestWidgets.app().getPackageName());
                View view = TestWidgets.view(id, cellId);
                if (view.getVisibility() != View.VISIBLE) continue;
                String label = ((TextView) view).getText().toString().split("\n")[0];
                Intent opened = TestWidgets.tap(id, cellId);
                // Cells whose tap starts no activity, such as result cells, are skipped here.
                if (opened == null) continue;
                assertOpens(UserClick.class, id, opened);
                int type = opened.getIntExtra("type", -1);
                assertEquals("mode " + mode + " cell " + cell, labels[mode][type], label);
                // Each type may appear only once per mode, and the count check after the loop
                // makes sure every label of the mode is reached.
                assertTrue(types.add(type));
            }
            assertEquals(labels[mode].length, types.size());
        }
    }

    @Test
    public void resultCellsOpenNothing() {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, 1);
        // In Tip mode cell12 shows the computed tip, and in Discount mode the first two cells of
        // row 2 are results, so none of them starts an activity.
        assertNull(TestWidgets.tap(id, R.id.cell12));
        TestWidgets.showMode(id, 2);
        assertNull(TestWidgets.tap(id, R.id.cell20));
        assertNull(TestWidgets.tap(id, R.id.cell21));
    }

    @Test
    public void screenCellsOpenTheirScreensWithTheWidgetId() {
        int id = TestWidgets.place();
        assertOpens(Preferences.class, id, TestWidgets.tap(id, R.id.settingsCell));
        assertOpens(InviteOffer.class, id, TestWidgets.tap(id, R.id.inviteCell));
        // Mode 0 has no first extra screen; Discount shows one extra cell and Loan two.
        assertEquals(View.GONE, TestWidgets.view(id, R.id.extraCell1).getVisibility());
        TestWidgets.showMode(id, 2);
        assertEquals(View.GONE, TestWidgets.view(id, R.id.extraCell2).getVisibility());
        assertOpens(DiscountMore.class, id, TestWidgets.tap(id, R.id.extraCell1));
        TestWidgets.showMode(id, 3);
        assertOpens(LoanTotals.class, id, TestWidgets.tap(id, R.id.extraCell1));
        assertOpens(LoanAmortization.class, id, TestWidgets.tap(id, R.id.extraCell2));
        assertOpens(InviteOffer.class, id, TestWidgets.tap(id, R.id.inviteCell));
    }

    @Test
    public void broadcastRedrawsWithDecimalPlacesLocaleAndBackground() {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, 1);
        TestWidgets.enter(id, R.id.cell00, "1234.56");
        // 1234.56 is shown with grouping; decPlaces 1 rounds it to 1,235, and decPlaces 3 with
        // locale off shows 1234.560 without a separator.
        assertEquals("Bill 1,234.56", TestWidgets.text(id, R.id.cell00));
        TestWidgets.prefs(id).edit().putInt("decPlaces", 1).commit();
        redraw(id);
        assertEquals("Bill 1,235", TestWidgets.text(id, R.id.cell00));
        TestWidgets.prefs(id).edit().putInt("decPlaces", 3).putBoolean("locale", false).commit();
        redraw(id);
        assertEquals("Bill 1234.560", TestWidgets.text(id, R.id.cell00));
        assertEquals(WidgetProvider3x3.defaultBgndColors[1], background(id, R.id.widgetInner));
        TestWidgets.prefs(id).edit().putBoolean("bgnd", false).commit();
        redraw(id);
        // With bgnd false, both the inner and the root background become colour 0, fully
        // transparent.
        assertEquals(0, background(id, R.id.widgetInner));
        assertEquals(0, background(id, R.id.widgetRoot));
    }

    @Test
    public void slotColoursNeedUnlockedColoursExceptSlotZero() {
        int id = TestWidgets.place();
        TestWidgets.prefs(id).edit().putInt("textColor0", 0xFF112233).putInt("textColor1", 0xFF445566)
                .putInt("bgndColor1", 0xFF778899).commit();
        redraw(id);
        // Slot 0 colours apply without any unlock.
        assertEquals(0xFF112233, textColor(id));
        TestWidgets.showMode(id, 1);
        // Mode 1 reads slot 1, which keeps the default colours until fullColors is set in the
        // app-wide preferences; rewardColors alone unlocks them as well.
        assertEquals(WidgetProvider3x3.defaultTextColors[1], textColor(id));
        assertEquals(WidgetProvider3x3.defaultBgndColors[1], background(id, R.id.widgetInner));
        TestWidgets.appPrefs().edit().putBoolean("fullColors", true).commit();
        redraw(id);
        assertEquals(0xFF445566, textColor(id));
        assertEquals(0xFF778899, background(id, R.id.widgetInner));
        TestWidgets.appPrefs().edit().putBoolean("fullColors", false).putBoolean("rewardColors", true).commit();
        redraw(id);
        assertEquals(0xFF445566, textColor(id));
    }

    @Test
    public void tipFromBillAndPercent() {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, 1);
        TestWidgets.prefs(id).edit().putInt("decPlaces", 0).commit();
        // Bill 80 split 2 at 20 percent gives a tip of 16, a total of 96 and 48 each.
        TestWidgets.enter(id, R.id.cell00, "80");
        TestWidgets.enter(id, R.id.cell01, "2");
        TestWidgets.enter(id, R.id.cell02, "20");
        assertEquals("Total 96.00", TestWidgets.text(id, R.id.cell11));
        assertEquals("Each 48.00", TestWidgets.text(id, R.id.cell10));
        assertEquals("Tip 16.00", TestWidgets.text(id, R.id.cell12));
    }

    @Test
    public void tipFromEachOrTotalRecomputesThePercent() {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, 1);
        TestWidgets.enter(id, R.id.cell00, "80");
        TestWidgets.enter(id, R.id.cell01, "2");
        // Each 50 times split 2 makes a total of 100, so the tip is 20 and the percent is 20 / 80
        // = 25. A total of 90 then gives 45 each, a tip of 10 and 12.5 percent.
        TestWidgets.enter(id, R.id.cell10, "50");
        assertEquals("Total 100.00", TestWidgets.text(id, R.id.cell11));
        assertEquals("Tip % 25.00", TestWidgets.text(id, R.id.cell02));
        assertEquals("Tip 20.00", TestWidgets.text(id, R.id.cell12));
        TestWidgets.enter(id, R.id.cell11, "90");
        assertEquals("Each 45.00", TestWidgets.text(id, R.id.cell10));
        assertEquals("Tip % 12.50", TestWidgets.text(id, R.id.cell02));
        assertEquals("Tip 10.00", TestWidgets.text(id, R.id.cell12));
    }

    @Test
    public void tipSplitZeroCountsAsOneAndEmptyInputKeepsTheValue() {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, 1);
        TestWidgets.enter(id, R.id.cell00, "80");
        TestWidgets.enter(id, R.id.cell01, "0");
        // A split of 0 shows and counts as 1, so each pays the whole 80 plus tip: 92, which
        // matches a 15 percent rate in force.
        assertEquals("Split 1", TestWidgets.text(id, R.id.cell01));
        assertEquals("Each 92.00", TestWidgets.text(id, R.id.cell10));
        UserClick dialog = TestWidgets.open(id, R.id.cell00);
        // Empty input closes the dialog and keeps the stored bill of 80.
        TestWidgets.type(dialog, "");
        assertTrue(dialog.isFinishing());
        assertEquals("Bill 80.00", TestWidgets.text(id, R.id.cell00));
    }
}
