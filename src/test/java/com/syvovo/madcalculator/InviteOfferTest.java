/*
 * Tests the invite offer screen opened by tapping the widget's invite cell. Its buttons start the
 * platform invitation flow for a result. A successful result opens a dialog that mails a
 * redeem-code request, a cancelled one toasts, and each button hides once the matching purchase is
 * owned. invite() is the shared first step: it checks that the started intent carries the
 * invitation action and returns it, so the test can feed a result back through receiveResult.
 */
package com.syvovo.madcalculator;

import static com.syvovo.madcalculator.TestWidgets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.appinvite.AppInviteInvitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InviteOfferTest {

    private static InviteOffer open(int widgetId) {
        // The activity is built from the intent that the widget's invite cell tap yields.
        return Robolectric.buildActivity(InviteOffer.class, tap(widgetId, R.id.inviteCell)).setup().get();
    }

    private static IntentForResult invite(InviteOffer offer, int button) {
        offer.findViewById(button).performClick();
        // The request is only recorded, not run, so its result has to be delivered by hand.
        IntentForResult started = shadowOf(offer).getNextStartedActivityForResult();
        assertEquals(AppInviteInvitation.ACTION, started.intent.getAction());
        return started;
    }

    private static int shown(InviteOffer offer, int button) {
        return offer.findViewById(button).getVisibility();
    }

    @Test
    public void sentInviteLetsTheUserMailForTheRedeemCode() {
        InviteOffer offer = open(place());
        IntentForResult started = invite(offer, R.id.ButtonInviteAds);
        // The date uses the same pattern that the mail text is expected to contain.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // Three invitation ids make the mail text report three invitations.
        shadowOf(offer).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[]{"a", "b", "c"}));
        AlertDialog redeem = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(redeem.isShowing());
        redeem.findViewById(R.id.sendMessage).performClick();

        // The mail is started from the application context, so it is read from the app's shadow
        // rather than the offer's.
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("No Ads redeem code request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("I have sent 3 invitations at " + today));
        assertTrue(offer.isFinishing());
    }

    @Test
    public void failedInviteToasts() {
        InviteOffer offer = open(place());
        IntentForResult started = invite(offer, R.id.ButtonInviteColors);
        // A cancelled result with no data is enough to reach the failure toast.
        shadowOf(offer).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app().getString(R.string.invitation_response_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsHideByWhatIsOwned() throws Exception {
        int id = place();
        InviteOffer offer = open(id);
        assertEquals(View.VISIBLE, shown(offer, R.id.ButtonInviteAds));
        assertEquals(View.VISIBLE, shown(offer, R.id.ButtonInviteColors));

        // A new screen is opened after each purchase and its buttons are checked. The first
        // purchase hides only the colours button, and the second hides the ads button too.
        buy(id, Preferences.reverseString("3df3d9fdj3_loc"));
        offer = open(id);
        assertEquals(View.VISIBLE, shown(offer, R.id.ButtonInviteAds));
        assertEquals(View.GONE, shown(offer, R.id.ButtonInviteColors));

        buy(id, Preferences.reverseString("23adgdfvdsj_sda"));
        offer = open(id);
        assertEquals(View.GONE, shown(offer, R.id.ButtonInviteAds));
        assertEquals(View.GONE, shown(offer, R.id.ButtonInviteColors));
    }

    @Test
    public void cancelLogsAndBackCloses() {
        int id = place();
        InviteOffer offer = open(id);
        // Besides finishing, declining logs an analytics event whose message contains "Invite No".
        click(offer, "No thanks");
        assertTrue(offer.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("Invite No")));

        offer = open(id);
        // A back key press on its own also finishes the screen.
        offer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(offer.isFinishing());
    }
}
