/*
 * Draws one widget at a time from two preference files. One file is per widget (PREFS plus the
 * widget id) and holds the mode, colours and entered values. The other is app-wide and holds flags
 * and fetched rates. onUpdate and onReceive both end in drawWidget, which picks a cell builder by
 * mode, lays the returned rows onto a fixed six-by-five grid of RemoteViews cells, and wires each
 * input cell to open UserClick. Builders leave results such as dataRows and schedulePayment in
 * static fields, so these reflect the widget drawn last. The currency and unit builders start
 * CurrencyRateUpdater for pairs with no stored rate, and it broadcasts a redraw back here.
 */
package com.syvovo.madcalculator;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Vibrator;
import android.widget.RemoteViews;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The 3x3 home-screen widget. It draws the fields of the chosen mode with their results, opens
 * UserClick for each field, and holds the state that the popups share.
 */
public class WidgetProvider3x3 extends AppWidgetProvider {
	/**
	 * Alone, this names the app-wide preference file. With a widget id appended it names that
	 * widget's own file, e.g. PREFS followed by 12 for widget 12.
	 */
	static final String PREFS = "com.syvovo.madcalculator.preferences";
	/**
	 * Broadcast actions of the previous and next buttons, matched in onReceive to step the mode.
	 */
	static final String ACTION_PREVIOUS = "com.syvovo.madcalculator.PREVIOUS_MODE";
	static final String ACTION_NEXT = "com.syvovo.madcalculator.NEXT_MODE";
	private static final String AD_UNIT = "madcalculator-interstitial";

	// Default colours per colour mode 0-5.
	static int[] defaultBgndColors = {0xFF37474F, 0xFF2E7D32, 0xFFAD1457, 0xFF1565C0, 0xFF6A1B9A, 0xFF00695C};
	/**
	 * One text colour per colour slot, indexed like defaultBgndColors. Used when the slot has no
	 * custom text colour.
	 */
	static int[] defaultTextColors = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
	// The colour slot of the widget's mode.
	static int themeIndex;
	static int layoutMode, widgetSize;
	/**
	 * CurrencyIconAdapter reads textColor for its rows. drawWidget uses a local text colour and
	 * leaves this field as it is.
	 */
	static int textColor = 0xFFFFFFFF, textColorValue, borderColor, borderColorValue, strokeColor;
	static int[] gradientColors, bgndGradient;
	/**
	 * ConversionAdapter formats each schedule amount with numberFormat.
	 */
	static NumberFormat moneyFormat, percentFormat, totalFormat, countFormat, amountFormat, numberFormat, shortFormat;
	static int altRowColor = 0x22FFFFFF;
	/**
	 * Picked by position % 2: even rows get 0, which is fully transparent, and odd rows get the
	 * translucent white of altRowColor.
	 */
	static int[] rowColors = {0, altRowColor};
	/**
	 * Fetched from the system on the first haptic call and reused after that.
	 */
	private static Vibrator vibrator;
	static Boolean adsHelper;
	/**
	 * Each stays null until its load callback delivers an ad, and is replaced by each later
	 * successful load.
	 */
	static InterstitialAd interstitialAd, promoDialog;
	static float totalSaved;
	/**
	 * loanCells writes schedulePayment on each loan draw. drawWidget zeroes loanTotalPaid so the
	 * popups recompute it.
	 */
	static double loanPayment, loanTotalPaid, loanTotalInterest, schedulePayment;
	/**
	 * Row 0 is the opening row and schedule rows follow from index 1. This is why
	 * ConversionAdapter reads position + 1.
	 */
	static double[][] dataRows = {{0, 0, 0, 0}};

	// ISO codes in alphabetical order; index 138 is USD, the default left-hand currency.
	static String[] currencyCodes = {"AED", "AFN", "ALL", "AMD", "AOA", "ARS", "AUD", "AWG", "AZN",
			"BAM", "BBD", "BDT", "BGN", "BHD", "BIF", "BMD", "BND", "BOB", "BRL", "BSD", "BTN", "BWP",
			"BYN", "BZD", "CAD", "CDF", "CHF", "CLP", "CNY", "COP", "CRC", "CUP", "CVE", "CZK", "DJF",
			"DKK", "DOP", "DZD", "EGP", "ERN", "ETB", "EUR", "FJD", "FKP", "GBP", "GEL", "GHS", "GIP",
			"GMD", "GNF", "GTQ", "GYD", "HKD", "HNL", "HTG", "HUF", "IDR", "ILS", "INR", "IQD", "IRR",
			"ISK", "JMD", "JOD", "JPY", "KES", "KGS", "KHR", "KMF", "KPW", "KRW", "KWD", "KYD", "KZT",
			"LAK", "LBP", "LKR", "LRD", "LSL", "LYD", "MAD", "MDL", "MGA", "MKD", "MMK", "MNT", "MOP",
			"MRU", "MUR", "MVR", "MWK", "MXN", "MYR", "MZN", "NAD", "NGN", "NIO", "NOK", "NPR", "NZD",
			"OMR", "PAB", "PEN", "PGK", "PHP", "PKR", "PLN", "PYG", "QAR", "RON", "RSD", "RUB", "RWF",
			"SAR", "SBD", "SCR", "SDG", "SEK", "SGD", "SHP", "SLE", "SOS", "SRD", "SSP", "STN", "SYP",
			"SZL", "THB", "TJS", "TMT", "TND", "TOP", "TRY", "TTD", "TWD", "TZS", "UAH", "UGX", "USD",
			"UYU", "UZS", "VES", "VND", "VUV", "WST", "XAF", "XCD", "XOF", "XPF", "YER", "ZAR", "ZMW",
			"ZWG"};
	static int defaultCurrency = 138;
	/**
	 * Indexes into currencyCodes, in the Integer form that CurrencyIconAdapter takes, beginning
	 * with defaultCurrency.
	 */
	static Integer[] commonCurrencies = {138, 41, 44, 64, 28, 24, 6, 26, 58, 91, 18, 70, 118, 52, 99, 117};
	/**
	 * The right-hand default currency of each currency row, as indexes into currencyCodes. It
	 * stays null until currencyCells first calls loadDefaultCurrencies.
	 */
	static int[] defaultCurrencies;

	// Short unit symbols per category, in the order of each category's string-array.
	static String[][] unitNames = {
			{"m²", "ft²", "km²", "mi²", "ha", "ac", "in²", "cm²"},
			{"USD", "EUR", "GBP", "JPY", "CAD", "AUD", "CHF", "CNY"},
			{"bit", "B", "KB", "MB", "GB", "TB"},
			{"m", "ft", "km", "mi", "cm", "in", "yd", "mm"},
			{"°C", "°F", "K"},
			{"s", "min", "h", "d", "wk", "ms"},
			{"L", "gal", "mL", "m³", "fl oz", "cup", "imp gal"},
			{"kg", "lb", "g", "oz", "t", "st"},
			{"d", "wk", "mo", "yr", "dec", "cent"}};
	// Size of each unit in its category's base unit (temperature and currency convert otherwise).
	private static final double[][] unitFactors = {
			{1, 0.09290304, 1e6, 2589988.110336, 1e4, 4046.8564224, 0.00064516, 1e-4},
			{},
			{0.125, 1, 1024, 1048576, 1073741824, 1099511627776.0},
			{1, 0.3048, 1000, 1609.344, 0.01, 0.0254, 0.9144, 0.001},
			{},
			{1, 60, 3600, 86400, 604800, 0.001},
			{1, 3.785411784, 0.001, 1000, 0.0295735295625, 0.2365882365, 4.54609},
			{1, 0.45359237, 0.001, 0.028349523125, 1000, 6.35029318},
			{1, 7, 30.436875, 365.2425, 3652.425, 36524.25}};

	/**
	 * Cell view ids, six rows by five columns. drawWidget fills them in order from the builder's
	 * rows and hides the rest.
	 */
	private static final int[][] CELLS = {
			{R.id.cell00, R.id.cell01, R.id.cell02, R.id.cell03, R.id.cell04},
			{R.id.cell10, R.id.cell11, R.id.cell12, R.id.cell13, R.id.cell14},
			{R.id.cell20, R.id.cell21, R.id.cell22, R.id.cell23, R.id.cell24},
			{R.id.cell30, R.id.cell31, R.id.cell32, R.id.cell33, R.id.cell34},
			{R.id.cell40, R.id.cell41, R.id.cell42, R.id.cell43, R.id.cell44},
			{R.id.cell50, R.id.cell51, R.id.cell52, R.id.cell53, R.id.cell54}};
	/**
	 * Container id of each grid row, hidden when the mode has fewer rows.
	 */
	private static final int[] ROWS = {R.id.row0, R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5};

	/** One cell of the widget: a label, a value, and the field it opens (-1 for a result). */
	private static final class Cell {
		/**
		 * value is display text already formatted by the builder. drawWidget shows the label and
		 * value on two lines.
		 */
		final String label, value;
		/**
		 * A non-negative type goes to UserClick as its "type" extra and into the click's request
		 * code.
		 */
		final int type;

		Cell(String label, String value, int type) {
			this.label = label;
			this.value = value;
			this.type = type;
		}
	}

	/** Vibrates for a time that grows with the strength set on the Preferences slider. */
	static void performHaptic(Context context, int strength) {
		// The time grows linearly from 10 ms, e.g. strength 5 vibrates for 60 ms. If the system
		// returns no vibrator, nothing happens.
		if (vibrator == null) vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) vibrator.vibrate(10L + 10L * strength);
	}

	static void initAds(Context context) {
		MobileAds.initialize(context);
		adsHelper = Boolean.TRUE;
	}

	static void loadInterstitialAd(Context context) {
		// Both loaders share loadFullScreenAd and differ only in the static field that receives
		// the ad.
		loadFullScreenAd(context, ad -> interstitialAd = ad);
	}

	static void prepareDialog(Context context) {
		loadFullScreenAd(context, ad -> promoDialog = ad);
	}

	private static void loadFullScreenAd(Context context, Consumer<InterstitialAd> store) {
		// Only onAdLoaded is handled, so a failed load leaves the stored ad unchanged.
		InterstitialAd.load(context, AD_UNIT, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				store.accept(ad);
			}
		});
	}

	/** The right-hand currency of each of the six rows. */
	static void loadDefaultCurrencies(SharedPreferences prefs) {
		List<String> codes = Arrays.asList(currencyCodes);
		// Each index is looked up by code, so the defaults follow the order of currencyCodes.
		defaultCurrencies = new int[]{codes.indexOf("EUR"), codes.indexOf("GBP"), codes.indexOf("JPY"),
				codes.indexOf("CAD"), codes.indexOf("AUD"), codes.indexOf("CHF")};
	}

	/** Mode 0 adds the current discount item to the running total; mode 1 clears the total. */
	static void updateTotal(Context context, int widgetId, int mode) {
		// Each saved item is spread over four JSON string arrays that are kept in step: one entry
		// per array at the same index.
		SharedPreferences prefs = context.getSharedPreferences(PREFS + widgetId, Context.MODE_PRIVATE);
		String[] keys = {"itemNames", "itemPrices", "discPercents", "discTaxes"};
		SharedPreferences.Editor editor = prefs.edit();
		if (mode == 1) {
			totalSaved = 0;
			// Clearing resets every list to an empty JSON array.
			for (String key : keys) editor.putString(key, "[]");
		} else {
			float price = prefs.getFloat("discItemPrice", 0), percent = prefs.getFloat("discPercent", 0);
			// The saving is price × percent / 100, added to the stored total, e.g. a 50 item at 20
			// percent adds 10.
			totalSaved = prefs.getFloat("discTotalSaved", 0) + price * percent / 100;
			String name = prefs.getString("discItemName", "");
			// An empty item name is saved as the default item name. Price, percent and tax are
			// stored as strings.
			Object[] item = {name.isEmpty() ? context.getString(R.string.defaultItemName) : name,
					Float.toString(price), Float.toString(percent), Float.toString(prefs.getFloat("discTax", 0))};
			try {
				for (int i = 0; i < keys.length; i++) {
					// Each array is parsed from its stored string (an empty array if absent),
					// extended by one entry and written back.
					editor.putString(keys[i], new JSONArray(prefs.getString(keys[i], "[]")).put(item[i]).toString());
				}
			} catch (JSONException e) {
				// On bad stored JSON this returns before commit, so neither the lists nor the
				// stored total change.
				return;
			}
		}
		// Both branches end here, and the static totalSaved mirrors the saved total.
		editor.putFloat("discTotalSaved", totalSaved).commit();
	}

	/**
	 * Redraws each listed widget separately.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			drawWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * There are three cases. An update broadcast carrying a "widget_ids" extra, as
	 * CurrencyRateUpdater sends, redraws those widgets. The previous and next buttons step the
	 * mode. Anything else goes to the base provider, which handles the system's own update
	 * broadcasts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		int[] ids = intent.getIntArrayExtra("widget_ids");
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) && ids != null) {
			onUpdate(context, AppWidgetManager.getInstance(context), ids);
		} else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
			int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			SharedPreferences prefs = context.getSharedPreferences(PREFS + id, Context.MODE_PRIVATE);
			// Previous adds 5 instead of subtracting 1, so the modulo stays non-negative: previous
			// from mode 0 gives 5, and next from mode 5 gives 0.
			int step = ACTION_NEXT.equals(action) ? 1 : 5;
			// Committed before drawing because drawWidget reads the mode back from preferences.
			prefs.edit().putInt("chosenMode", (prefs.getInt("chosenMode", 0) + step) % 6).commit();
			drawWidget(context, AppWidgetManager.getInstance(context), id);
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * Rebuilds the whole RemoteViews on every call, so each draw sets every view it uses,
	 * visibility and clicks included.
	 */
	static void drawWidget(Context context, AppWidgetManager manager, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS + widgetId, Context.MODE_PRIVATE);
		SharedPreferences appPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A new widget gets mode 0 stored, so later reads and mode steps start from it.
		if (!prefs.contains("chosenMode")) prefs.edit().putInt("chosenMode", 0).commit();
		int mode = prefs.getInt("chosenMode", 0);
		// Mode 6 borrows colour slot 1. Modes 0 to 5 use their own slot.
		int slot = mode == 6 ? 1 : mode;
		themeIndex = slot;
		// The popups rebuild their colours and loan totals from the new settings.
		gradientColors = null;
		bgndGradient = null;
		loanTotalPaid = 0;

		// Custom colours apply when either app-wide colour flag is on, and slot 0 is always
		// custom. Otherwise the slot defaults are used.
		boolean custom = appPrefs.getBoolean("fullColors", false) || appPrefs.getBoolean("rewardColors", false) || slot == 0;
		int bgnd = custom ? prefs.getInt("bgndColor" + slot, defaultBgndColors[slot]) : defaultBgndColors[slot];
		// A stored transparency percent becomes an alpha byte. For example, 0 gives 255 (opaque),
		// and the border default of 80 gives round(20 × 2.55) = 51.
		int bgndAlpha = (int) Math.round((100 - (custom ? prefs.getInt("bgndTrans" + slot, 0) : 0)) * 2.55);
		int border = custom ? prefs.getInt("borderColor" + slot, Color.WHITE) : Color.WHITE;
		int borderAlpha = (int) Math.round((100 - (custom ? prefs.getInt("borderTrans" + slot, 80) : 80)) * 2.55);
		int text = custom ? prefs.getInt("textColor" + slot, defaultTextColors[slot]) : defaultTextColors[slot];
		boolean showBgnd = prefs.getBoolean("bgnd", true);

		Resources res = context.getResources();
		// decPlaces indexes a string array of digit counts. The count is both the minimum and the
		// maximum, so values always show that many decimals.
		String decPlaces = res.getStringArray(R.array.dec_places_values)[prefs.getInt("decPlaces", 0)];
		// With the locale setting on, numbers use the device locale with grouping. With it off,
		// they use US format with no grouping separators.
		NumberFormat format = prefs.getBoolean("locale", true) ? NumberFormat.getNumberInstance(Locale.getDefault())
				: NumberFormat.getNumberInstance(Locale.US);
		format.setGroupingUsed(prefs.getBoolean("locale", true));
		format.setMinimumFractionDigits(Integer.parseInt(decPlaces));
		format.setMaximumFractionDigits(Integer.parseInt(decPlaces));

		List<List<Cell>> rows;
		// Modes 1 to 4 have their own builder. Any other mode, including 0, shows unit conversion.
		if (mode == 1) rows = tipCells(res, prefs, format);
		else if (mode == 2) rows = discountCells(res, prefs, format);
		else if (mode == 3) rows = loanCells(res, prefs, format);
		else if (mode == 4) rows = currencyCells(context, widgetId, prefs, format);
		else rows = unitCells(context, widgetId, prefs, format);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_3x3);
		// Keeps the colour's RGB and replaces its alpha byte. With the background switch off, both
		// layers are 0, fully transparent.
		views.setInt(R.id.widgetRoot, "setBackgroundColor", showBgnd ? (border & 0x00FFFFFF | borderAlpha << 24) : 0);
		views.setInt(R.id.widgetInner, "setBackgroundColor", showBgnd ? (bgnd & 0x00FFFFFF | bgndAlpha << 24) : 0);
		views.setTextViewText(R.id.widgetTitle, res.getStringArray(R.array.defaultModes)[mode]);
		for (int r = 0; r < ROWS.length; r++) {
			// Rows past the builder's list are hidden, and so are cells past a row's length.
			views.setViewVisibility(ROWS[r], r < rows.size() ? android.view.View.VISIBLE : android.view.View.GONE);
			for (int c = 0; c < CELLS[r].length; c++) {
				Cell cell = r < rows.size() && c < rows.get(r).size() ? rows.get(r).get(c) : null;
				views.setViewVisibility(CELLS[r][c], cell == null ? android.view.View.GONE : android.view.View.VISIBLE);
				if (cell == null) continue;
				views.setTextViewText(CELLS[r][c], cell.label + "\n" + cell.value);
				// Input cells open UserClick with the widget id and the field type.
				if (cell.type >= 0) {
					Intent intent = new Intent(context, UserClick.class).putExtra("widgetId", widgetId).putExtra("type", cell.type);
					views.setOnClickPendingIntent(CELLS[r][c], activityIntent(context, widgetId, cell.type, intent));
				} else {
					// The host reapplies onto the old views, so a result cell drops the field click it had in another mode.
					views.setOnClickPendingIntent(CELLS[r][c], null);
				}
			}
		}
		views.setOnClickPendingIntent(R.id.prevButton, modeIntent(context, widgetId, ACTION_PREVIOUS, 60));
		views.setOnClickPendingIntent(R.id.nextButton, modeIntent(context, widgetId, ACTION_NEXT, 61));
		views.setOnClickPendingIntent(R.id.settingsCell, activityIntent(context, widgetId, 50,
				new Intent(context, Preferences.class).putExtra("widgetId", widgetId)));
		views.setOnClickPendingIntent(R.id.inviteCell, activityIntent(context, widgetId, 53,
				new Intent(context, InviteOffer.class).putExtra("widgetId", widgetId)));
		// extraCell1 shows only in the discount and loan modes, and extraCell2 only in the loan
		// mode. Both keep click handlers while hidden.
		views.setViewVisibility(R.id.extraCell1, mode == 2 || mode == 3 ? android.view.View.VISIBLE : android.view.View.GONE);
		views.setViewVisibility(R.id.extraCell2, mode == 3 ? android.view.View.VISIBLE : android.view.View.GONE);
		// extraCell1 opens DiscountMore in the discount mode and LoanTotals otherwise.
		Class<?> totals = mode == 2 ? DiscountMore.class : LoanTotals.class;
		views.setOnClickPendingIntent(R.id.extraCell1, activityIntent(context, widgetId, 51,
				new Intent(context, totals).putExtra("widgetId", widgetId)));
		views.setOnClickPendingIntent(R.id.extraCell2, activityIntent(context, widgetId, 52,
				new Intent(context, LoanAmortization.class).putExtra("widgetId", widgetId)));
		// Text colour is applied to every grid cell, hidden ones included, so a cell shown in
		// another mode already has the right colour.
		for (int id : new int[]{R.id.widgetTitle, R.id.prevButton, R.id.nextButton, R.id.settingsCell,
				R.id.extraCell1, R.id.extraCell2, R.id.inviteCell}) {
			views.setTextColor(id, text);
		}
		for (int[] row : CELLS) {
			for (int id : row) views.setTextColor(id, text);
		}
		// Replaces the widget's views with this full set.
		manager.updateAppWidget(widgetId, views);
	}

	/**
	 * PendingIntents whose intents differ only in extras count as the same one. The request code
	 * widgetId × 100 + code keeps them apart, e.g. widget 7, type 3 gives 703. All codes used
	 * (field types up to 23, and 50 to 61) are below 100, so widgets never collide.
	 * FLAG_UPDATE_CURRENT refreshes the extras on each draw.
	 */
	private static PendingIntent activityIntent(Context context, int widgetId, int code, Intent intent) {
		// NEW_TASK is needed because the activity is started from outside any activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, widgetId * 100 + code, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Uses the same request-code scheme as activityIntent. The widget id rides in the intent for
	 * onReceive to read.
	 */
	private static PendingIntent modeIntent(Context context, int widgetId, String action, int code) {
		Intent intent = new Intent(context, WidgetProvider3x3.class).setAction(action)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return PendingIntent.getBroadcast(context, widgetId * 100 + code, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Copies into an ArrayList, giving a growable list rather than the fixed-size view of
	 * Arrays.asList.
	 */
	private static List<Cell> row(Cell... cells) {
		return new ArrayList<>(Arrays.asList(cells));
	}

	/**
	 * Tip: idETTip says which field was typed last. Each (3) gives the total, total (4) gives
	 * each; otherwise the bill and percent give both, and each or total give back the percent.
	 */
	private static List<List<Cell>> tipCells(Resources res, SharedPreferences prefs, NumberFormat format) {
		// Worked case with nothing typed last: a bill of 40 at 15 percent, split 2, gives total
		// 46, each 23 and tip 6.
		float bill = prefs.getFloat("tipBillAmount", 0), percent = prefs.getFloat("tipPercent", 15);
		// Clamped to at least 1, so the divisions below never divide by zero.
		int split = Math.max(1, prefs.getInt("tipSplit", 1));
		float each = prefs.getFloat("tipDollars", 0), total = prefs.getFloat("tipBillTotal", 0);
		int typedLast = prefs.getInt("idETTip", 0);
		if (typedLast == 3) {
			// When each was typed, total = each × split, e.g. 25 × 2 = 50.
			total = each * split;
		} else if (typedLast == 4) {
			each = total / split;
		} else {
			total = bill + bill * percent / 100;
			each = total / split;
		}
		// The percent is then worked back from the bill, e.g. (50 - 40) / 40 × 100 = 25. With a
		// zero bill the stored percent stays.
		if ((typedLast == 3 || typedLast == 4) && bill != 0) percent = (total - bill) / bill * 100;
		List<List<Cell>> rows = new ArrayList<>();
		rows.add(row(new Cell(res.getString(R.string.showTip), format.format(bill), 0),
				new Cell(res.getString(R.string.split), Integer.toString(split), 1),
				new Cell(res.getString(R.string.percent), format.format(percent), 2)));
		// The tip result is total minus bill and has type -1, so its cell opens nothing.
		rows.add(row(new Cell(res.getString(R.string.dollarsEach), format.format(each), 3),
				new Cell(res.getString(R.string.total), format.format(total), 4),
				new Cell(res.getString(R.string.tipResult), format.format(total - bill), -1)));
		return rows;
	}

	/** Discount: saving = price x percent / 100, and the tax is added to what is left. */
	private static List<List<Cell>> discountCells(Resources res, SharedPreferences prefs, NumberFormat format) {
		// Example: price 80 at 25 percent with 10 percent tax gives a saving of 20 and a final
		// price of 60 + 6 = 66.
		float price = prefs.getFloat("discItemPrice", 0), percent = prefs.getFloat("discPercent", 0);
		float tax = prefs.getFloat("discTax", 0);
		float saving = price * percent / 100;
		float finalPrice = price - saving + (price - saving) * tax / 100;
		List<List<Cell>> rows = new ArrayList<>();
		// The cells show the stored price, item name, percent and tax in that order. The two
		// result cells have type -1.
		rows.add(row(new Cell(res.getString(R.string.price), format.format(price), 0),
				new Cell(res.getString(R.string.discount), prefs.getString("discItemName", res.getString(R.string.defaultItemName)), 1)));
		rows.add(row(new Cell(res.getString(R.string.savings), format.format(percent), 2),
				new Cell(res.getString(R.string.finalPrice), format.format(tax), 3)));
		rows.add(row(new Cell(res.getString(R.string.savedResult), format.format(saving), -1),
				new Cell(res.getString(R.string.finalResult), format.format(finalPrice), -1)));
		return rows;
	}

	/**
	 * Loan: the payment per period as LoanTotals computes it, and the amortisation schedule in
	 * dataRows (row 0 the opening balance, then payment, interest, principal and balance).
	 */
	private static List<List<Cell>> loanCells(Resources res, SharedPreferences prefs, NumberFormat format) {
		float amount = prefs.getFloat("loanAmount", 0), interest = prefs.getFloat("loanInterest", 0);
		int term = prefs.getInt("loanTerm", 0);
		boolean years = prefs.getBoolean("loanTermIsYears", true);
		// A term in years becomes months. The chosen frequency is matched against the
		// spnrLoanPayment entries in order, and an unmatched one leaves 0 payments.
		int months = years ? term * 12 : term;
		String frequency = prefs.getString("loanPaymentFreq", res.getString(R.string.loan_monthly));
		String[] frequencies = res.getStringArray(R.array.spnrLoanPayment);
		int payments = 0;
		// The third entry gives months × 13 / 3 payments and the fourth months × 13 / 6, e.g. 12
		// months gives 52 and 26.
		if (frequencies[0].equals(frequency)) payments = months;
		else if (frequencies[1].equals(frequency)) payments = 2 * months;
		else if (frequencies[2].equals(frequency)) payments = (int) Math.round(months * 13.0 / 3.0);
		else if (frequencies[3].equals(frequency)) payments = (int) Math.round(months * 13 / 6.0);
		// Reset first, so a zero amount or payment count leaves a payment of 0 and a schedule of
		// just the opening balance.
		schedulePayment = 0;
		dataRows = new double[][]{{0, 0, 0, amount}};
		if (amount != 0 && payments != 0) {
			// The per-payment rate is the annual percent divided by payments per year, e.g. 12
			// percent with 12 payments over 12 months gives 0.01.
			double rate = interest / 100.0 / (payments / (months / 12.0));
			// For a loan of 1000 this gives 0.01 / (1 - 1.01^-12) × 1000 ≈ 88.85. At zero interest
			// the amount is simply split evenly.
			schedulePayment = interest == 0 ? amount / (double) payments : rate / (1 - Math.pow(1 + rate, -payments)) * amount;
			dataRows = new double[payments + 1][];
			dataRows[0] = new double[]{0, 0, 0, amount};
			double balance = amount;
			// Each payment pays interest on the running balance, and the rest goes to principal.
			// For example, the first row pays interest 10 and leaves a balance of 1000 - 78.85 =
			// 921.15.
			for (int i = 1; i <= payments; i++) {
				double paid = balance * rate;
				balance -= schedulePayment - paid;
				// Rounding residue near zero is snapped to 0, so the last row shows a zero
				// balance.
				if (Math.abs(balance) < 1e-6) balance = 0;
				dataRows[i] = new double[]{schedulePayment, paid, schedulePayment - paid, balance};
			}
		}
		String[] termUnits = res.getStringArray(R.array.timeFrequencyArray);
		List<List<Cell>> rows = new ArrayList<>();
		rows.add(row(new Cell(res.getString(R.string.amount), format.format(amount), 0),
				new Cell(res.getString(R.string.interest_rate), format.format(interest), 1)));
		rows.add(row(new Cell(res.getString(R.string.loanPeriod), term + " " + termUnits[years ? 0 : 1], 2),
				new Cell(res.getString(R.string.frequency), frequency, 3)));
		// The payment is the only result cell in this mode.
		rows.add(row(new Cell(res.getString(R.string.paymentResult), format.format(schedulePayment), -1)));
		return rows;
	}

	/** The stored rate of a currency pair, or 0 while none has been fetched. */
	static float storedRate(Context context, String from, String to) {
		// Rates live in the app-wide file, shared by all widgets, under the key that
		// CurrencyRateUpdater.rateKey builds.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(CurrencyRateUpdater.rateKey(from, to), 0);
	}

	/**
	 * Currency: six rows of amount, currency, currency, amount. An amount of -1 is computed from
	 * the other one; pairs without a rate show no conversion and are fetched, except in the redraw
	 * that follows a failed fetch.
	 */
	private static List<List<Cell>> currencyCells(Context context, int widgetId, SharedPreferences prefs, NumberFormat format) {
		// defaultCurrencies is filled lazily on the first currency draw.
		if (defaultCurrencies == null) loadDefaultCurrencies(prefs);
		String[] labels = context.getResources().getStringArray(R.array.fxRateArrayShort);
		List<String> from = new ArrayList<>(), to = new ArrayList<>();
		List<Integer> missing = new ArrayList<>();
		List<List<Cell>> rows = new ArrayList<>();
		for (int r = 1; r <= 6; r++) {
			// Stored values are indexes into currencyCodes. The left side defaults to
			// defaultCurrency and the right side to that row's default.
			String left = currencyCodes[prefs.getInt("curbtn" + r + "_1", defaultCurrency)];
			String right = currencyCodes[prefs.getInt("curbtn" + r + "_2", defaultCurrencies[r - 1])];
			// The left amount defaults to 1 and the right to -1, so a fresh row converts 1 unit of
			// the left currency.
			float leftAmount = prefs.getFloat("amount" + r + "_1", 1), rightAmount = prefs.getFloat("amount" + r + "_2", -1);
			float rate = storedRate(context, left, right);
			String leftText = leftAmount == -1 ? "" : format.format(leftAmount);
			String rightText = rightAmount == -1 ? "" : format.format(rightAmount);
			// Without a rate, the row is queued for fetching by its 0-based index, and both
			// amounts show as stored, with -1 shown blank.
			if (rate == 0) {
				from.add(left);
				to.add(right);
				missing.add(r - 1);
			} else if (rightAmount == -1) {
				// Example: a left amount of 10 at rate 0.9 shows 9 on the right. The reverse case
				// divides, so a right amount of 9 gives 10 on the left.
				rightText = format.format(leftAmount * rate);
			} else if (leftAmount == -1) {
				leftText = format.format(rightAmount / rate);
			}
			// Each row owns four consecutive field types, e.g. row 2 uses 4 to 7, which also index
			// its labels.
			int type = (r - 1) * 4;
			rows.add(row(new Cell(labels[type], leftText, type), new Cell(labels[type + 1], left, type + 1),
					new Cell(labels[type + 2], right, type + 2), new Cell(labels[type + 3], rightText, type + 3)));
		}
		// The flag is read and cleared together, so only the one draw after a failed fetch skips
		// fetching. Later draws with missing rates try again.
		boolean fetch = !CurrencyRateUpdater.redrawWithoutFetch;
		CurrencyRateUpdater.redrawWithoutFetch = false;
		if (fetch && !missing.isEmpty()) {
			// One task fetches every missing pair of this draw. The from, to and row lists were
			// filled in step.
			new CurrencyRateUpdater(context, widgetId, from.toArray(new String[0]), to.toArray(new String[0]),
					missing.stream().mapToInt(Integer::intValue).toArray()).execute(new String[0]);
		}
		return rows;
	}

	/**
	 * Converts a value between two units of a category: by factor to the base unit, temperature
	 * by its offsets, currency by the stored pair rate.
	 */
	static double convertUnit(Context context, int category, int fromUnit, int toUnit, double value) {
		// Temperature goes through Celsius, with units 0 °C, 1 °F and 2 K as in unitNames. For
		// example, 212 °F gives 100 °C, or 373.15 K.
		if (category == 4) {
			double celsius = fromUnit == 1 ? (value - 32) * 5 / 9 : fromUnit == 2 ? value - 273.15 : value;
			return toUnit == 1 ? celsius * 9 / 5 + 32 : toUnit == 2 ? celsius + 273.15 : celsius;
		}
		// Currency multiplies by the stored pair rate, so the result is 0 while no rate is stored.
		if (category == 1) return value * storedRate(context, unitNames[1][fromUnit], unitNames[1][toUnit]);
		// Other categories go through the base unit, e.g. 1 mi to km is 1 × 1609.344 / 1000 =
		// 1.609344.
		return value * unitFactors[category][fromUnit] / unitFactors[category][toUnit];
	}

	/**
	 * Units: four rows of category, value, unit, unit, value. A value of "-1" is computed from
	 * the other one.
	 */
	private static List<List<Cell>> unitCells(Context context, int widgetId, SharedPreferences prefs, NumberFormat format) {
		Resources res = context.getResources();
		String[] labels = res.getStringArray(R.array.convTitleArray);
		String[] categories = res.getStringArray(R.array.convCatArray);
		// A copy is tuned so the shared format stays as drawWidget set it. The copy shows at least
		// four decimals but no forced trailing zeros.
		NumberFormat unitFormat = (NumberFormat) format.clone();
		unitFormat.setMaximumFractionDigits(Math.max(4, format.getMaximumFractionDigits()));
		unitFormat.setMinimumFractionDigits(0);
		List<List<Cell>> rows = new ArrayList<>();
		for (int r = 1; r <= 4; r++) {
			// With nothing stored, row r shows category r - 1 with its first two units.
			int category = prefs.getInt("unitCat" + r, r - 1);
			int leftUnit = prefs.getInt("unitType" + r + "_1", 0), rightUnit = prefs.getInt("unitType" + r + "_2", 1);
			// Values are strings, and "-1" marks the side to compute. The left side defaults to 1.
			String leftText = prefs.getString("value" + r + "_1", "1"), rightText = prefs.getString("value" + r + "_2", "-1");
			// Only the currency category can lack a rate. When it does, the computed side is left
			// blank.
			boolean noRate = category == 1 && storedRate(context, unitNames[1][leftUnit], unitNames[1][rightUnit]) == 0;
			try {
				if (Double.parseDouble(rightText) == -1) {
					rightText = noRate ? "" : unitFormat.format(convertUnit(context, category, leftUnit, rightUnit, Double.parseDouble(leftText)));
				} else if (Double.parseDouble(leftText) == -1) {
					leftText = noRate ? "" : unitFormat.format(convertUnit(context, category, rightUnit, leftUnit, Double.parseDouble(rightText)));
				}
			} catch (NumberFormatException e) {
				// Unparsable text blanks the right-hand value.
				rightText = "";
			}
			if (noRate) {
				// Passes no rows, so a failed fetch neither redraws nor sets redrawWithoutFetch. A
				// successful fetch stores the rate and redraws.
				new CurrencyRateUpdater(context, widgetId, new String[]{unitNames[1][leftUnit]},
						new String[]{unitNames[1][rightUnit]}, new int[0]).execute(new String[0]);
			}
			// Value cells use labels 0 to 7 (two per row), unit cells 8 to 15 and category cells
			// 16 to 19. Each label index also serves as the field type.
			int value = (r - 1) * 2;
			rows.add(row(new Cell(labels[16 + r - 1], categories[category], 16 + r - 1),
					new Cell(labels[value], leftText, value),
					new Cell(labels[8 + value], unitNames[category][leftUnit], 8 + value),
					new Cell(labels[8 + value + 1], unitNames[category][rightUnit], 8 + value + 1),
					new Cell(labels[value + 1], rightText, value + 1)));
		}
		return rows;
	}
}
