/*
 * Exercises the UserClick input dialog that widget cells open. It covers per-field digit limits,
 * closing on empty, bad or cancelled input without storing anything, the rating screen driven by a
 * use counter and its buttons, and the cashback layouts with their ad variants. It also checks the
 * seven-day expiry of reward flags in the app-wide preferences. Each test places a widget, steps
 * it to a mode, seeds preferences directly and then opens dialogs through TestWidgets.
 */
package com.syvovo.madcalculator;

import static com.syvovo.madcalculator.TestWidgets.app;
import static com.syvovo.madcalculator.TestWidgets.appPrefs;
import static com.syvovo.madcalculator.TestWidgets.open;
import static com.syvovo.madcalculator.TestWidgets.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UserClickTest {
    /**
     * Places a fresh widget and presses next until its stored chosenMode equals mode.
     */
    private static int widget(int mode) {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, mode);
        return id;
    }

    /** Types the characters one by one and returns what the field keeps. */
    private static String keys(UserClick dialog, String chars) {
        EditText input = dialog.findViewById(R.id.editText);
        // Appending one character at a time makes each keystroke meet the field's limits on its
        // own, so only the rejected characters are dropped.
        for (char c : chars.toCharArray()) input.append(String.valueOf(c));
        return input.getText().toString();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void digitLimitsPerField() {
        int tip = widget(1);
        // The bill keeps four whole digits and two decimals, so 12345.678 loses the 5 and the 8;
        // the split field takes no point and two digits, so 12.5 keeps 12.
        assertEquals("1234.67", keys(open(tip, R.id.cell00), "12345.678"));
        assertEquals("12", keys(open(tip, R.id.cell01), "12.5"));

        int discount = widget(2);
        assertEquals("1.234", keys(open(discount, R.id.cell11), "1.2345"));

        int loan = widget(3);
        // The loan term allows two digits while counted in years; picking row 1 of the unit list,
        // the fourth child of the layout, stores loanTermIsYears false and allows three digits.
        assertEquals("12", keys(open(loan, R.id.cell10), "123"));
        UserClick term = open(loan, R.id.cell10);
        ViewGroup parent = term.findViewById(R.id.parentLayout);
        ListView termUnits = (ListView) parent.getChildAt(3);
        termUnits.performItemClick(null, 1, 1);
        assertFalse(prefs(loan).getBoolean("loanTermIsYears", true));
        assertEquals("123", keys(term, "1234"));

        int units = TestWidgets.place();
        // A placed widget starts in mode 0, whose value cells take up to ten whole digits and
        // three decimals.
        assertEquals("1234567890", keys(open(units, R.id.cell01), "12345678901"));
        assertEquals("1234567.123", keys(open(units, R.id.cell01), "1234567.1234"));
    }

    @Test
    public void emptyOrBadInputClosesWithoutStoring() {
        int id = widget(1);
        // Both an empty string and a lone point finish the dialog, and neither the bill key nor
        // the tip key is written.
        for (String bad : new String[]{"", "."}) {
            UserClick dialog = open(id, R.id.cell00);
            TestWidgets.type(dialog, bad);
            assertTrue(dialog.isFinishing());
        }
        assertFalse(prefs(id).contains("tipBillAmount"));
        assertFalse(prefs(id).contains("idETTip"));
    }

    @Test
    public void backInTheKeyboardCloses() {
        int id = widget(1);
        UserClick dialog = open(id, R.id.cell00);
        ListenerEditText input = dialog.findViewById(R.id.editText);
        input.setText("12");
        // Neither the next action nor a delete key closes the dialog; the back key seen before the
        // keyboard does, and the typed 12 is not stored.
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        input.onKeyPreIme(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertFalse(dialog.isFinishing());
        input.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isFinishing());
        assertFalse(prefs(id).contains("tipBillAmount"));
    }

    private static UserClick ratingScreen(int id) {
        // With the count at 80, the next open shows the rating screen.
        prefs(id).edit().putInt("timesUsed", 80).commit();
        return open(id, R.id.cell00);
    }

    @Test
    public void ratingScreenAfterEightyOpens() {
        int id = widget(1);
        prefs(id).edit().putInt("timesUsed", 79).commit();
        assertNotNull(open(id, R.id.cell00).findViewById(R.id.editText));
        // Each open of the input field adds one to timesUsed, so 79 becomes 80; the following open
        // shows the rating screen instead and sets the count to -1.
        assertEquals(80, prefs(id).getInt("timesUsed", 0));

        UserClick screen = open(id, R.id.cell00);
        assertNull(screen.findViewById(R.id.editText));
        assertEquals(app().getString(R.string.congrats), ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
        assertEquals(-1, prefs(id).getInt("timesUsed", 0));
        screen.findViewById(R.id.laterButton).performClick();
        assertTrue(screen.isFinishing());

        assertNotNull(open(id, R.id.cell00).findViewById(R.id.editText));
        // At -1 the counter no longer moves, so the rating screen does not come back.
        assertEquals(-1, prefs(id).getInt("timesUsed", 0));
    }

    @Test
    public void ratingScreenButtons() {
        int id = widget(1);
        UserClick review = ratingScreen(id);
        review.findViewById(R.id.reviewButton).performClick();
        Intent store = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.widgetapp", store.getDataString());
        assertEquals(-1, prefs(id).getInt("timesUsed", 0));

        UserClick invite = ratingScreen(id);
        invite.findViewById(R.id.inviteButton).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(invite).getNextStartedActivityForResult();
        assertEquals(AppInviteInvitation.ACTION, sent.intent.getAction());
        assertEquals(-1, prefs(id).getInt("timesUsed", 0));
        // A cancelled result for the invite request must raise the not-sent toast.
        shadowOf(invite).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app().getString(R.string.invitation_not_sent), ShadowToast.getTextOfLatestToast());

        UserClick cashback = ratingScreen(id);
        cashback.findViewById(R.id.cashbackButton).performClick();
        assertTrue(cashback.isFinishing());
        // Only the cashback button resets the count to 0; review and invite leave it at -1.
        assertEquals(0, prefs(id).getInt("timesUsed", -1));
    }

    @Test
    public void cashbackLayoutsShowAnAdButtonOrABanner() {
        int id = widget(1);
        prefs(id).edit().putInt("timesUsed", -1).commit();
        // interstitialAd is a static field, so it is cleared here to start the first open without
        // one.
        WidgetProvider3x3.interstitialAd = null;
        UserClick first = open(id, R.id.cell00);
        Button button = first.findViewById(R.id.amazonButton);
        // Two seconds of main-looper time pass before the button is checked, so its state is read
        // after any delayed posts.
        idleFor(2);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app().getString(R.string.exploreMoreApps), button.getText().toString());
        button.performClick();
        assertEquals("market://developer?id=Sample_Dev", shadowOf(first).getNextStartedActivity().getDataString());

        boolean banner = false, interstitial = false;
        // Each open shows either a visible banner or one more shown dialog whose button reads one
        // of two labels. The loop stops once both kinds have been seen and allows at most 100
        // opens.
        for (int i = 0; i < 100 && !(banner && interstitial); i++) {
            int dialogs = ShadowDialog.getShownDialogs().size();
            UserClick dialog = open(id, R.id.cell00);
            if (dialog.findViewById(R.id.adView).getVisibility() == View.VISIBLE) {
                banner = true;
            } else {
                assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
                idleFor(2);
                String label = ((Button) dialog.findViewById(R.id.amazonButton)).getText().toString();
                assertTrue(label, Arrays.asList(app().getString(R.string.shopOnAmazon),
                        app().getString(R.string.moreAppsButton)).contains(label));
                interstitial = true;
            }
        }
        assertTrue(banner && interstitial);
    }

    @Test
    public void sevenDayRewardsExpire() {
        // Rewards store a start time in milliseconds. One day is 86,400,000 ms, so six days old is
        // still active and eight days old is past the seven-day limit.
        long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
        appPrefs().edit().putBoolean("rewardAds", true).putLong("adsTime", now - 6 * day)
                .putBoolean("rewardColors", true).putLong("colorsTime", now - 8 * day).commit();
        int id = widget(1);
        // With rewardAds active, the cashback layout has no ad button at all.
        assertNull(open(id, R.id.cell00).findViewById(R.id.amazonButton));
        assertTrue(appPrefs().getBoolean("rewardAds", false));
        assertFalse(appPrefs().getBoolean("rewardColors", true));

        appPrefs().edit().putLong("adsTime", now - 8 * day).commit();
        // This open clears the expired rewardAds flag; the following open shows the button again.
        open(id, R.id.cell00);
        assertFalse(appPrefs().getBoolean("rewardAds", true));
        assertNotNull(open(id, R.id.cell00).findViewById(R.id.amazonButton));
    }
}
