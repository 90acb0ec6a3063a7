/*
 * Tests the discount mode of a placed widget and its two follow-on screens. Price, name, percent
 * and tax typed into four cells give the saving and the final price. The totals screen
 * (DiscountMore) adds the current item to a running list or clears it, and the details screen
 * lists every added item row by row. Both screens are built from the intents that cell taps and
 * button clicks produce, so the widget id travels with them. The item list outlives a single
 * screen, as reopening the totals after adding or clearing shows.
 */
package com.syvovo.madcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscountTest {
    /**
     * Mode 2 is the layout these cells and screens belong to.
     */
    private static int discountWidget() {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, 2);
        return id;
    }

    /**
     * Cells 00, 01, 10 and 11 take price, name, percent and tax in that order.
     */
    private static void item(int id, String price, String name, String percent, String tax) {
        TestWidgets.enter(id, R.id.cell00, price);
        TestWidgets.enter(id, R.id.cell01, name);
        TestWidgets.enter(id, R.id.cell10, percent);
        TestWidgets.enter(id, R.id.cell11, tax);
    }

    private static DiscountMore totals(int id) {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before they are read.
        return Robolectric.buildActivity(DiscountMore.class, TestWidgets.tap(id, R.id.extraCell1)).setup().get();
    }

    private static String total(DiscountMore totals) {
        return ((TextView) totals.findViewById(R.id.discountMoreTotal)).getText().toString();
    }

    private static DiscountDetails details(int id, DiscountMore totals) {
        totals.findViewById(R.id.discountMoreDetails).performClick();
        // The click only records the start, so the test checks that the recorded intent carries
        // the same widget id and then builds DiscountDetails from it.
        Intent opened = shadowOf(totals).getNextStartedActivity();
        assertEquals(id, opened.getIntExtra("widgetId", -1));
        return Robolectric.buildActivity(DiscountDetails.class, opened).setup().get();
    }

    /** The texts of one row of the details list, joined by a space. */
    private static String line(Activity details, int row) {
        // Each child of the container is one row. Its text views are joined with single spaces, so
        // an empty name still leaves the leading space seen in " Price 50.00".
        ViewGroup line = (ViewGroup) ((ViewGroup) details.findViewById(R.id.llDetailsContainer)).getChildAt(row);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < line.getChildCount(); i++) {
            text.append(i == 0 ? "" : " ").append(((TextView) line.getChildAt(i)).getText());
        }
        return text.toString();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void priceNamePercentAndTaxGiveSavingAndFinalPrice() {
        int id = discountWidget();
        item(id, "80", "Shoes", "25", "10");
        assertEquals("Item name Shoes", TestWidgets.text(id, R.id.cell01));
        // 25% of 80 is 20 saved. The remaining 60 plus 10% tax gives the final price of 66.00.
        assertEquals("Saved 20.00", TestWidgets.text(id, R.id.cell20));
        assertEquals("Final price 66.00", TestWidgets.text(id, R.id.cell21));
    }

    @Test
    public void addedItemsGiveTheTotalSavedAndTheDetails() {
        int id = discountWidget();
        item(id, "80", "Shoes", "25", "10");
        // The first item is added through one totals screen and the second is read through a new
        // one, which shows that the list is kept outside the screen.
        totals(id).findViewById(R.id.discountMoreAdd).performClick();
        item(id, "50", "", "10", "0");
        DiscountMore totals = totals(id);
        // This screen shows only the first item until its own Add is clicked: 20, then 20 + 5 =
        // 25.
        assertEquals("Total Saved: 20.00", total(totals));
        totals.findViewById(R.id.discountMoreAdd).performClick();
        assertEquals("Total Saved: 25.00", total(totals));

        DiscountDetails details = details(id, totals);
        // Each item takes four rows: price, discount, tax and total. A zero tax leaves its row
        // empty, as row 6 shows.
        assertEquals("Shoes Price 80.00", line(details, 0));
        assertEquals("25% off 20.00", line(details, 1));
        assertEquals("10% tax 6.00", line(details, 2));
        assertEquals("Shoes Total 66.00", line(details, 3));
        assertEquals(" Price 50.00", line(details, 4));
        assertEquals("10% off 5.00", line(details, 5));
        assertEquals("", line(details, 6));
        assertEquals(" Total 45.00", line(details, 7));
        assertEquals("25.00", text(details, R.id.tvDiscValue1));
        // The budget sums the item totals: 66 + 45 = 111.
        assertEquals("111.00", text(details, R.id.tvBudgetValue1));
        assertNotNull(details.findViewById(R.id.adView1));
    }

    @Test
    public void clearEmptiesTheTotalAndDetailsHasNothingToShow() {
        int id = discountWidget();
        item(id, "80", "Shoes", "25", "10");
        DiscountMore totals = totals(id);
        totals.findViewById(R.id.discountMoreAdd).performClick();
        totals.findViewById(R.id.discountMoreClear).performClick();
        assertEquals("Total Saved: 0.00", total(totals));
        // Reopening the totals screen shows that the clear was stored and not just displayed.
        assertEquals("Total Saved: 0.00", total(totals(id)));

        DiscountDetails details = details(id, totals);
        assertEquals("No details to display", ShadowToast.getTextOfLatestToast());
        // With no items left, the details screen toasts and finishes at once.
        assertTrue(details.isFinishing());
    }

    @Test
    public void detailsWithoutAdsListTheItem() {
        // With the "ads" preference off, the details screen is built without an ad view.
        TestWidgets.appPrefs().edit().putBoolean("ads", false).commit();
        int id = discountWidget();
        item(id, "40", "Hat", "50", "0");
        DiscountMore totals = totals(id);
        totals.findViewById(R.id.discountMoreAdd).performClick();
        DiscountDetails details = details(id, totals);
        assertNull(details.findViewById(R.id.adView1));
        // 50% off 40 with zero tax leaves 20, which is also the whole budget.
        assertEquals("Hat Total 20.00", line(details, 3));
        assertEquals("20.00", text(details, R.id.tvBudgetValue1));
    }
}
