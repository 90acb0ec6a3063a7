/*
 * Tests the loan mode of a placed widget. Amount, rate and term typed into cells give the payment
 * in cell 20. LoanTotals shows payment, total paid and total interest, and LoanAmortization lists
 * the schedule held in the static WidgetProvider3x3.dataRows. The frequency and term-unit lists
 * are picked in UserClick dialogs, after which the widget recomputes. totals() builds a new
 * activity from a cell tap each time, so it always reflects the current inputs.
 */
package com.syvovo.madcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoanTest {
    /**
     * Mode 3 takes the amount in cell 00, the annual rate in percent in cell 01 and the term in
     * cell 10.
     */
    private static int loan(String amount, String rate, String years) {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, 3);
        TestWidgets.enter(id, R.id.cell00, amount);
        TestWidgets.enter(id, R.id.cell01, rate);
        TestWidgets.enter(id, R.id.cell10, years);
        return id;
    }

    private static void pick(ListView list, int position) {
        // A real row view from the adapter is passed to the click. idle() then runs the work the
        // click posts to the main thread.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestWidgets.idle();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Payment, total paid and total interest as LoanTotals shows them. */
    private static String totals(int id) {
        Activity totals = Robolectric.buildActivity(LoanTotals.class, TestWidgets.tap(id, R.id.extraCell1)).setup().get();
        return text(totals, R.id.txtPayment) + " " + text(totals, R.id.txtTotalPaid) + " " + text(totals, R.id.txtTotalInterest);
    }

    @Test
    public void monthlyAndWeeklyPaymentsAndTotals() {
        int id = loan("10000", "6", "5");
        assertEquals("Loan term 5 Years", TestWidgets.text(id, R.id.cell10));
        assertEquals("Payment 193.33", TestWidgets.text(id, R.id.cell20));
        // 10,000 at 6% over 60 months costs about 193.328 a month. The totals use that unrounded
        // payment: 193.328 × 60 = 11,599.68 paid and 1,599.68 interest, not 193.33 × 60.
        assertEquals("193.33 11,599.68 1,599.68", totals(id));

        UserClick frequency = TestWidgets.open(id, R.id.cell11);
        // Row 2 of the frequency list gives weekly payments. 5 × 52 = 260 payments of about 44.54
        // total 11,580.61.
        pick((ListView) frequency.findViewById(R.id.listCurrencies), 2);
        assertTrue(frequency.isFinishing());
        assertEquals("Payment frequency Weekly", TestWidgets.text(id, R.id.cell11));
        assertEquals("Payment 44.54", TestWidgets.text(id, R.id.cell20));
        assertEquals("44.54 11,580.61 1,580.61", totals(id));
    }

    @Test
    public void termInMonthsFromTheTermList() {
        int id = loan("10000", "6", "5");
        UserClick term = TestWidgets.open(id, R.id.cell10);
        // The term dialog's list is found by type among the parent layout's children; its row 1
        // switches the unit to months.
        ViewGroup parent = term.findViewById(R.id.parentLayout);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ListView) pick((ListView) parent.getChildAt(i), 1);
        }
        // 18 monthly payments at 0.5% a month on 10,000 come to 582.32 each.
        TestWidgets.type(term, "18");
        assertEquals("Loan term 18 Months", TestWidgets.text(id, R.id.cell10));
        assertEquals("Payment 582.32", TestWidgets.text(id, R.id.cell20));
    }

    @Test
    public void zeroRateSplitsTheAmountEvenly() {
        int id = loan("1200", "0", "1");
        // At 0% the 1,200 is split evenly over 12 payments with no interest.
        assertEquals("Payment 100.00", TestWidgets.text(id, R.id.cell20));
        assertEquals("100.00 1,200.00 0.00", totals(id));
    }

    @Test
    public void amortizationScheduleListsEveryPayment() {
        int id = loan("10000", "6", "5");
        totals(id);
        LoanAmortization table = Robolectric.buildActivity(LoanAmortization.class,
                TestWidgets.tap(id, R.id.extraCell2)).setup().get();
        // The loop starts at index 1, so row 0 is left out. Columns 0 to 3 are payment, interest,
        // principal and balance.
        double[][] rows = WidgetProvider3x3.dataRows;
        double paid = 0, principal = 0;
        for (int i = 1; i < rows.length; i++) {
            paid += rows[i][0];
            principal += rows[i][2];
            // Each payment splits exactly into interest plus principal. The principals add up to
            // the 10,000 borrowed, the payments to loanTotalPaid, and the last balance is 0.
            assertEquals(rows[i][0], rows[i][1] + rows[i][2], 1e-9);
        }
        assertEquals(0, rows[rows.length - 1][3], 0);
        assertEquals(WidgetProvider3x3.loanTotalPaid, paid, 1e-6);
        assertEquals(10000, principal, 1e-6);

        ListAdapter adapter = table.getListAdapter();
        assertTrue(adapter instanceof ConversionAdapter);
        assertEquals(60, adapter.getCount());
        // First row: interest 10,000 × 0.5% = 50.00, principal 193.33 − 50 = 143.33, balance
        // 9,856.67.
        View first = adapter.getView(0, null, table.getListView());
        assertEquals("1", text(first, R.id.rowNumber));
        assertEquals("193.33", text(first, R.id.rowPayment));
        assertEquals("50.00", text(first, R.id.rowInterest));
        assertEquals("143.33", text(first, R.id.rowPrincipal));
        assertEquals("9,856.67", text(first, R.id.rowBalance));
        View last = adapter.getView(59, null, table.getListView());
        assertEquals("0.00", text(last, R.id.rowBalance));
        // The last row, index 59, carries the alternate row colour.
        assertEquals(WidgetProvider3x3.altRowColor, ((ColorDrawable) last.getBackground()).getColor());
    }

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void noLoanMeansNoTable() {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, 3);
        Activity table = Robolectric.buildActivity(LoanAmortization.class, TestWidgets.tap(id, R.id.extraCell2)).setup().get();
        // With no amount, rate or term there is no schedule, so the screen toasts and finishes.
        assertEquals(table.getString(R.string.conversion_no_table), ShadowToast.getTextOfLatestToast());
        assertTrue(table.isFinishing());
    }
}
