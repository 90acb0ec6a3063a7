/*
 * Checks the widget's Units mode. A value typed on one side of a row is converted to the other
 * side, picking a category resets that row's units and values, and the unit picker lists the
 * category's units. Each test places a fresh widget and steps back once to the Units mode. It then
 * drives cells through UserClick dialogs and reads back the stored preferences and the redrawn
 * cell texts.
 */
package com.syvovo.madcalculator;

import static com.syvovo.madcalculator.TestWidgets.enter;
import static com.syvovo.madcalculator.TestWidgets.open;
import static com.syvovo.madcalculator.TestWidgets.prefs;
import static com.syvovo.madcalculator.TestWidgets.text;
import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {
    /**
     * Stepping back from the placed widget's mode 0 wraps to the last mode, whose title must read
     * Units before a test goes on.
     */
    private static int unitsWidget() {
        int id = TestWidgets.place();
        TestWidgets.tap(id, R.id.prevButton);
        assertEquals("Units", text(id, R.id.widgetTitle));
        return id;
    }

    private static ListView list(UserClick picker) {
        return picker.findViewById(R.id.listCurrencies);
    }

    private static void pick(UserClick picker, int position) {
        // The position doubles as the row id and no row view is passed; idling afterwards lets the
        // widget redraw before its texts are read.
        list(picker).performItemClick(null, position, position);
        TestWidgets.idle();
    }

    private static int signed(UserClick dialog) {
        // Yields TYPE_NUMBER_FLAG_SIGNED when the dialog's field accepts a sign, else 0.
        return ((TextView) dialog.findViewById(R.id.editText)).getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED;
    }

    @Test
    public void lengthConvertsBothWays() {
        int id = unitsWidget();
        assertEquals("Category Length", text(id, R.id.cell30));
        enter(id, R.id.cell31, "10");
        // Ten metres on the left of row 4 show as 32.8084 feet on the right; typing 1 on the right
        // then converts back to 0.3048 metres.
        assertEquals("Value 32.8084", text(id, R.id.cell34));
        enter(id, R.id.cell34, "1");
        assertEquals("Value 0.3048", text(id, R.id.cell31));
    }

    @Test
    public void categoryPickResetsTheRow() {
        int id = unitsWidget();
        enter(id, R.id.cell01, "5");
        UserClick picker = open(id, R.id.cell00);
        assertEquals(9, list(picker).getAdapter().getCount());
        // Item 4 is Temperature; the stored values become 1 and -1, yet the right cell shows 33.8,
        // the Fahrenheit value of 1 °C (1 × 1.8 + 32).
        pick(picker, 4);
        assertEquals(4, prefs(id).getInt("unitCat1", 0));
        assertEquals(0, prefs(id).getInt("unitType1_1", -1));
        assertEquals(1, prefs(id).getInt("unitType1_2", -1));
        assertEquals("1", prefs(id).getString("value1_1", ""));
        assertEquals("-1", prefs(id).getString("value1_2", ""));
        assertEquals("Category Temperature", text(id, R.id.cell00));
        assertEquals("Unit °C", text(id, R.id.cell02));
        assertEquals("Unit °F", text(id, R.id.cell03));
        assertEquals("Value 33.8", text(id, R.id.cell04));

        enter(id, R.id.cell01, "100");
        assertEquals("Value 212", text(id, R.id.cell04));
        enter(id, R.id.cell04, "32");
        assertEquals("Value 0", text(id, R.id.cell01));
    }

    @Test
    public void dataSizeTakesSignedInputAndConvertsBothWays() {
        int id = unitsWidget();
        UserClick dialog = open(id, R.id.cell21);
        assertEquals("Value bit", ((TextView) dialog.findViewById(R.id.titleTextPicker)).getText().toString());
        assertEquals(InputType.TYPE_NUMBER_FLAG_SIGNED, signed(dialog));
        TestWidgets.type(dialog, "16");
        assertEquals("Value 2", text(id, R.id.cell24));
        enter(id, R.id.cell24, "3");
        assertEquals("Value 24", text(id, R.id.cell21));
        // The length value field of row 4 gets no sign flag.
        assertEquals(0, signed(open(id, R.id.cell31)));
    }

    @Test
    public void unitPickerListsTheCategoryUnits() {
        int id = unitsWidget();
        UserClick picker = open(id, R.id.cell32);
        assertEquals(8, list(picker).getAdapter().getCount());
        assertEquals("Kilometres", list(picker).getAdapter().getItem(2));
        pick(picker, 2);
        assertEquals(2, prefs(id).getInt("unitType4_1", 0));
        assertEquals("Unit km", text(id, R.id.cell32));
        // 3,280.8399 is one kilometre in feet, so the row is converted again as soon as its left
        // unit changes.
        assertEquals("Value 3,280.8399", text(id, R.id.cell34));
    }
}
