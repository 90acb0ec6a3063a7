/*
 * Tests the currency mode of a placed widget against a local HTTP rate server. Each test starts
 * the server on a free port and points the app's rateUrl preference at it before anything fetches.
 * Rate fetches run on AsyncTask's serial executor and hand their results to the main thread, so
 * every step that triggers a fetch is followed by settle() before cell texts or cached rate_X_Y
 * preferences are checked. One test follows picked currencies, typed amounts and the rate cache
 * through both conversion directions. The other closes the service and expects one toast, no
 * cached rate and an empty amount.
 */
package com.syvovo.madcalculator;

import static com.syvovo.madcalculator.TestWidgets.appPrefs;
import static com.syvovo.madcalculator.TestWidgets.open;
import static com.syvovo.madcalculator.TestWidgets.prefs;
import static com.syvovo.madcalculator.TestWidgets.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ratestub.RateServer;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {
    private HttpServer server;

    @Before
    public void startRateService() throws Exception {
        // Port 0 lets the system choose a free port, and the chosen one is read back from the
        // server's bound address.
        server = RateServer.start(0, Paths.get(RateServer.DEFAULT_RATES));
        useRateService(server.getAddress().getPort());
    }

    @After
    public void stopRateService() {
        server.stop(0);
    }

    private static void useRateService(int port) {
        // commit() writes synchronously, so the next fetch already sees the new URL.
        appPrefs().edit().putString("rateUrl", "http://127.0.0.1:" + port + "/rate").commit();
    }

    /** Waits for the queued rate fetches and runs what they hand to the main thread. */
    private static void settle() throws InterruptedException {
        // Several rounds cover fetches whose results, once run on the main thread, queue further
        // fetches.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs tasks one at a time in order, so this latch counts down
            // only after every task queued before it has finished. The 20 second wait makes the
            // test fail instead of hanging.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            TestWidgets.idle();
        }
    }

    private static int currencyWidget() throws InterruptedException {
        int id = TestWidgets.place();
        TestWidgets.showMode(id, 4);
        // Switching to mode 4 queues the first rate fetches, which must finish before the cells
        // show amounts.
        settle();
        return id;
    }

    /**
     * Clicks a row of the dialog's currency list without a row view, using the position as the
     * item id too.
     */
    private static void pick(UserClick dialog, int position) {
        ((ListView) dialog.findViewById(R.id.listCurrencies)).performItemClick(null, position, position);
    }

    @Test
    public void pickedCurrenciesConvertBothWays() throws Exception {
        int id = currencyWidget();
        assertEquals("Amount 0.92", text(id, R.id.cell03));

        pick(open(id, R.id.cell01), 2);
        settle();
        assertEquals(44, prefs(id).getInt("curbtn1_1", 0));
        assertEquals("Currency GBP", text(id, R.id.cell01));
        assertEquals("Amount 1.18", text(id, R.id.cell03));

        UserClick all = open(id, R.id.cell02);
        all.findViewById(R.id.imageBackgroundRight).performClick();
        pick(all, 64);
        settle();
        assertEquals(64, prefs(id).getInt("curbtn1_2", 0));
        // The cached pair rate is 150 / 0.78 ≈ 192.31, the amount that cell 03 then shows.
        assertEquals(150 / 0.78, appPrefs().getFloat("rate_GBP_JPY", 0), 1e-3);
        assertEquals("Currency JPY", text(id, R.id.cell02));
        assertEquals("Amount 192.31", text(id, R.id.cell03));

        UserClick right = open(id, R.id.cell03);
        assertEquals("Amount JPY", ((TextView) right.findViewById(R.id.titleTextPicker)).getText().toString());
        TestWidgets.type(right, "1000");
        // Typing 1000 into the right-hand amount converts back: 1000 / 192.31 ≈ 5.20 in cell 00,
        // while cell 03 keeps the typed value.
        assertEquals("Amount 5.20", text(id, R.id.cell00));
        assertEquals("Amount 1,000.00", text(id, R.id.cell03));

        TestWidgets.enter(id, R.id.cell13, "1000");
        // The second row converts from cell 13 to cell 10: 1000 / 0.78 = 1,282.05.
        assertEquals("Amount 1,282.05", text(id, R.id.cell10));
        pick(open(id, R.id.cell11), 1);
        settle();
        // After the new pick the result equals 1000 × 0.92 / 0.78 ≈ 1,179.49, and the typed amount
        // in cell 13 stays as it was.
        assertEquals("Amount 1,179.49", text(id, R.id.cell10));
        assertEquals("Amount 1,000.00", text(id, R.id.cell13));
    }

    @Test
    public void withoutTheServiceTheRowShowsNoConversion() throws Exception {
        int id = currencyWidget();
        assertEquals("Amount 0.78", text(id, R.id.cell13));
        // Binding a loopback socket and closing it at the end of the block leaves a port that
        // refuses connections, so the next fetch fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            useRateService(closed.getLocalPort());
        }
        // Counting toasts first lets the test check that exactly one more appears.
        int toasts = ShadowToast.shownToastCount();

        pick(open(id, R.id.cell11), 5);
        settle();
        assertEquals(TestWidgets.app().getString(R.string.rate_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // A failed fetch caches nothing, so the pair key stays absent and the amount cell stays
        // empty.
        assertFalse(appPrefs().contains("rate_CAD_GBP"));
        assertEquals("Currency CAD", text(id, R.id.cell11));
        assertEquals("Amount ", text(id, R.id.cell13));
    }
}
