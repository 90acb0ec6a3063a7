/*
 * Tests the info popup and the launcher icon popup. Links and mail open through started intents,
 * which the tests read back from the application's shadow. With activity checking on and only a
 * web browser installed, the store and mail intents do not resolve, so Info falls back to web
 * links or a toast. Info also shows the widget's mode 0 background colour and vibrates on Close
 * only when the widget's haptic preferences turn that on.
 */
package com.syvovo.madcalculator;

import static com.syvovo.madcalculator.TestWidgets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PopupsTest {

    private static Info info(int widgetId) {
        // Info takes the widget id from the "widgetId" extra.
        return Robolectric.buildActivity(Info.class, new Intent(app(), Info.class).putExtra("widgetId", widgetId)).setup().get();
    }

    /** Installs a browser for http and https links; nothing else resolves. */
    private static void installBrowser() {
        // Registers an activity for VIEW intents with the default category and http or https data.
        // With checkActivities(true), any other intent fails to resolve.
        ComponentName viewer = new ComponentName("org.example.browser", "org.example.browser.View");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private static String openedLink() {
        // Each call takes the next recorded start, so links are checked in the order they were
        // clicked.
        return shadowOf(app()).getNextStartedActivity().getDataString();
    }

    @Test
    public void launcherIconOpensInfoWithoutWidget() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        IconApp popup = Robolectric.buildActivity(IconApp.class, launcher).setup().get();
        click(popup, "Info");
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Info.class.getName(), opened.getComponent().getClassName());
        // The launcher path passes -1 as the widget id. Building Info from that intent checks that
        // it starts without a widget.
        assertEquals(-1, opened.getIntExtra("widgetId", 0));
        Robolectric.buildActivity(Info.class, opened).setup();
        click(popup, "Close");
        assertTrue(popup.isFinishing());
    }

    @Test
    public void infoShowsWidgetColoursAndOpensItsPages() {
        int id = place();
        // The colour stored for mode 0's background is shown on the first swatch.
        prefs(id).edit().putInt("bgndColor0", 0xFF102030).commit();
        Info info = info(id);
        assertEquals(0xFF102030, ((ColorDrawable) info.findViewById(R.id.sec0).getBackground()).getColor());
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.infoVersion)).getText().toString());

        click(info, "Facebook page");
        assertEquals("https://www.facebook.com/example-developer", openedLink());
        click(info, "Privacy policy");
        assertEquals("https://developer-site.example/calculator-widget-privacy-policy", openedLink());
        click(info, "More apps");
        assertEquals("market://developer?id=Example_Developer", openedLink());
        click(info, "Rate this app");
        assertEquals("market://details?id=com.syvovo.madcalculator", openedLink());
        click(info, "Questions? Email us");
        // The mail goes out as ACTION_SEND with the message/rfc822 type, which mail apps handle.
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());

        click(info, "Close");
        assertTrue(info.isFinishing());
    }

    @Test
    public void withoutStoreOrMailAppsInfoFallsBackToTheWeb() {
        // checkActivities(true) makes starting an unresolvable intent throw, as on a device with
        // no matching app.
        shadowOf(app()).checkActivities(true);
        installBrowser();
        Info info = info(place());
        click(info, "More apps");
        assertEquals("https://play.google.com/store/apps/developer?id=Example_Developer", openedLink());
        click(info, "Rate this app");
        assertEquals("http://play.google.com/store/apps/details?id=com.syvovo.madcalculator", openedLink());
        click(info, "Questions? Email us");
        // Nothing installed handles the mail intent, so a toast is shown instead.
        assertEquals("No email client installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoVibratesOnlyWhenHapticsAreOn() {
        int id = place();
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        click(info(id), "Close");
        // Haptics are off by default, so closing does not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());

        prefs(id).edit().putBoolean("hapticFeedback", true).putInt("hapticStrength", 5).commit();
        click(info(id), "Close");
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
