package com.syvovo.madcalculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void tipFromBillAndPercent() {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, 1);
        TestWidgets.prefs(id).edit().putInt("decPlaces", 0).commit();
        TestWidgets.enter(id, R.id.cell00, "80");
        TestWidgets.enter(id, R.id.cell01, "2");
        TestWidgets.enter(id, R.id.cell02, "20");
        assertEquals("Total 96.00", TestWidgets.text(id, R.id.cell11));
        assertEquals("Each 48.00", TestWidgets.text(id, R.id.cell10));
        assertEquals("Tip 16.00", TestWidgets.text(id, R.id.cell12));
    }
}
