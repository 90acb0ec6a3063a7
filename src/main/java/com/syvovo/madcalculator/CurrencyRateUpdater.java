package com.syvovo.madcalculator;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the exchange rate of each currency pair from the rate service named by the app-wide
 * "rateUrl" setting, stores the rates, marks the untyped amount of each listed widget row for
 * recompute and redraws the widget. When a rate can't be had it stores nothing and tells the
 * user; when it was fetching for currency rows it redraws the widget once without fetching again,
 * so a new pick shows with no conversion.
 */
public class CurrencyRateUpdater extends AsyncTask<String, Void, float[]> {
	private final Context context;
	private final int widgetId;
	private final String[] from, to;
	private final int[] rows;
	/** Set by a failed fetch; the next currency draw shows the rows and starts no fetch. */
	static boolean redrawWithoutFetch;

	public CurrencyRateUpdater(Context context, int widgetId, String[] from, String[] to, int[] rows) {
		this.context = context.getApplicationContext();
		this.widgetId = widgetId;
		this.from = from;
		this.to = to;
		this.rows = rows;
	}

	static String rateKey(String from, String to) {
		return "rate_" + from + "_" + to;
	}

	@Override
	protected float[] doInBackground(String... params) {
		String rateUrl = context.getSharedPreferences(WidgetProvider3x3.PREFS, Context.MODE_PRIVATE)
				.getString("rateUrl", context.getString(R.string.rate_url_default));
		float[] rates = new float[from.length];
		try {
			for (int i = 0; i < from.length; i++) {
				Uri uri = Uri.parse(rateUrl).buildUpon().appendQueryParameter("from", from[i])
						.appendQueryParameter("to", to[i]).build();
				HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
						StandardCharsets.UTF_8))) {
					rates[i] = Float.parseFloat(reader.readLine().trim());
				} finally {
					connection.disconnect();
				}
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
		return rates;
	}

	@Override
	protected void onPostExecute(float[] rates) {
		if (rates == null) {
			Toast.makeText(context, R.string.rate_failed, Toast.LENGTH_SHORT).show();
			if (rows.length > 0) {
				redrawWithoutFetch = true;
				sendWidgetUpdate();
			}
			return;
		}
		SharedPreferences.Editor appEditor = context.getSharedPreferences(WidgetProvider3x3.PREFS, Context.MODE_PRIVATE).edit();
		for (int i = 0; i < rates.length; i++) appEditor.putFloat(rateKey(from[i], to[i]), rates[i]);
		appEditor.commit();
		SharedPreferences widgetPrefs = context.getSharedPreferences(WidgetProvider3x3.PREFS + widgetId, Context.MODE_PRIVATE);
		SharedPreferences.Editor widgetEditor = widgetPrefs.edit();
		// A row whose right-hand amount was typed (the left one is -1) keeps it; the left is recomputed.
		for (int row : rows)
			if (widgetPrefs.getFloat("amount" + (row + 1) + "_1", 1) != -1) widgetEditor.putFloat("amount" + (row + 1) + "_2", -1);
		widgetEditor.commit();
		sendWidgetUpdate();
	}

	private void sendWidgetUpdate() {
		Intent intent = new Intent(context, WidgetProvider3x3.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra("widget_ids", new int[]{widgetId});
		context.sendBroadcast(intent);
	}
}
