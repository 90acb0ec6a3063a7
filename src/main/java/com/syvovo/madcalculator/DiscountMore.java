/*
 * Popup activity that shows one widget's running discount total and lets the user add to it, clear
 * it or open its details. onCreate reads the widget id and that widget's preference file. It then
 * sets the static number formats and the total on WidgetProvider3x3, inflates the layout and
 * styles it. The order matters because applyColorScheme formats the total with those formats and
 * looks up views in the layout. Colors come from theme slot 2 and are cached in static fields on
 * WidgetProvider3x3, so loadColorScheme runs only while gradientColors is still null.
 */
package com.syvovo.madcalculator;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DiscountMore extends AppCompatActivity {
	/**
	 * Id of the widget that opened the popup; it selects the preference file and is passed on to
	 * updateTotal and the details screen.
	 */
	int widgetId;
	/**
	 * Per-widget preference file, named by the shared prefix plus widgetId, read for colors,
	 * haptics, number formatting and the saved total.
	 */
	SharedPreferences prefs;
	/**
	 * Display density set in applyColorScheme, used to turn dp sizes into pixels for the corner
	 * radius and stroke.
	 */
	float density;
	TextView totalSavedView;

	/**
	 * Fills the static gradientColors, strokeColor and textColor on WidgetProvider3x3 for theme
	 * slot 2, keeping the defaults unless the app-wide preferences unlock custom colors.
	 */
	private void loadColorScheme() {
		int bgndColor = WidgetProvider3x3.defaultBgndColors[2];
		int transparency = 0;
		int strokeColor = Color.WHITE;
		int strokeTransparency = 50;

		// Get from prefs
		SharedPreferences preferences = this.getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE);
		// The unlock flags live in the app-wide file, but the custom values themselves come from
		// this widget's file under keys suffixed with 2.
		if(preferences.getBoolean("fullColors", false) || preferences.getBoolean("rewardColors", false)){
			bgndColor = prefs.getInt("bgndColor" + Integer.toString(2), WidgetProvider3x3.defaultBgndColors[2]);
			transparency = prefs.getInt("bgndTrans" + Integer.toString(2), 0);
			strokeColor = prefs.getInt("borderColor" + Integer.toString(2), Color.WHITE);
			strokeTransparency = prefs.getInt("borderTrans" + Integer.toString(2), 80);
		}

		// Stored transparency is a percentage; inverting it and scaling by 2.55 gives an alpha
		// byte, so 0 maps to 255 (opaque) and 100 maps to 0.
		transparency = 100 - transparency;
		int bgndAlpha = (int)Math.round(transparency * 2.55);

		// Get background alpha
		int alpha = Color.alpha(bgndColor);

		// Get HSV and RGB values
		float[] hsv = new float[3];
		Color.colorToHSV(bgndColor, hsv);
		int[] rgb = new int[]{Color.red(bgndColor), Color.green(bgndColor), Color.blue(bgndColor)};
		int color1, color2;

		// Calculate luminance on perceived brightness
		int brightness = (int)Math.sqrt(rgb[0] * rgb[0] * 0.241 + rgb[1] * rgb[1] * 0.691 + rgb[2] * rgb[2] * 0.068);
		// Weighted brightness on a 0..255 scale: pure blue (0,0,255) gives sqrt(65025 × 0.068) ≈
		// 66 and takes this branch, while (0,0,100) gives sqrt(680) ≈ 26 and takes the narrower
		// one.
		if(brightness >= 38){
			// Brighter color: wider shading
			float saved = hsv[2];
			// Value drops by 0.1 for the darker end, then is restored before rising by 0.05 for
			// the lighter end, so both shades are shifts from the base rather than from each
			// other.
			hsv[2] = (float)(hsv[2] - 0.1);
			color1 = Color.HSVToColor(alpha, hsv);
			hsv[2] = saved;
			hsv[2] = (float)(hsv[2] + 0.05);
			color2 = Color.HSVToColor(alpha, hsv);
		}else{
			// Dark color: narrower shading
			float saved = hsv[2];
			hsv[2] = (float)(hsv[2] - 0.02);
			color1 = Color.HSVToColor(alpha, hsv);
			hsv[2] = saved;
			hsv[2] = (float)(hsv[2] + 0.04);
			color2 = Color.HSVToColor(alpha, hsv);
		}

		// Generate gradient with base color in center
		WidgetProvider3x3.gradientColors = new int[]{(bgndAlpha << 24) | (color2 & 0x00ffffff), (bgndAlpha << 24) | (bgndColor & 0x00ffffff), (bgndAlpha << 24) | (color1 & 0x00ffffff)};

		// Calculate stroke
		strokeTransparency = 100 - strokeTransparency;
		int strokeAlpha = (int)Math.round(strokeTransparency * 2.55);
		// With the default white and 50% transparency, strokeAlpha is 128, giving 0x80FFFFFF.
		WidgetProvider3x3.strokeColor = (strokeAlpha << 24) | (strokeColor & 0x00ffffff);

		// Get text color from prefs
		if(this.getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE).getBoolean("fullColors", false) || this.getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE).getBoolean("rewardColors", false)){
			// Text color follows the same unlock check as the background; without it, the slot 2
			// default is used.
			WidgetProvider3x3.textColor = prefs.getInt("textColor" + Integer.toString(2), WidgetProvider3x3.defaultTextColors[2]);
		} else{
			WidgetProvider3x3.textColor = WidgetProvider3x3.defaultTextColors[2];
		}
	}

	/**
	 * Builds the rounded, stroked container background and colors the header, divider, total and
	 * buttons from the cached scheme; it needs setContentView to have run first.
	 */
	private void applyColorScheme() {
		density = this.getResources().getDisplayMetrics().density;

		// Load color scheme
		if(WidgetProvider3x3.gradientColors == null) loadColorScheme();

		// Create drawable for window
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, WidgetProvider3x3.gradientColors);
		// The LEFT_RIGHT gradient runs from the lighter color2 through the base to the darker
		// color1; every stop carries bgndAlpha in its top byte in place of the color's own alpha.
		drawable.setShape(GradientDrawable.RECTANGLE);
		// Radius 3dp and stroke 1dp become pixels through the density, e.g. 9 px and 3 px at
		// density 3.0.
		drawable.setCornerRadius(density * 3);
		drawable.setStroke(Math.round(1 * density), WidgetProvider3x3.strokeColor);

		// Apply drawable
		LinearLayout layout = findViewById(R.id.discount_more_container);
		layout.setBackgroundDrawable(drawable);

		// Color headers
		((TextView)findViewById(R.id.discountMoreHeader)).setTextColor(WidgetProvider3x3.textColor);
		// The divider uses the stroke color, so it shares the border's alpha.
		findViewById(R.id.discountMoreDivider).setBackgroundColor(WidgetProvider3x3.strokeColor);

		// Total
		totalSavedView = findViewById(R.id.discountMoreTotal);
		totalSavedView.setTextColor(WidgetProvider3x3.textColor);
		// With the locale format and 1234.5 saved, this shows two decimals, e.g. "Total Saved:
		// 1,234.50" in a US locale.
		totalSavedView.setText("Total Saved: " + WidgetProvider3x3.totalFormat.format(WidgetProvider3x3.totalSaved));

		// Color buttons
		((Button)findViewById(R.id.discountMoreAdd)).setTextColor(WidgetProvider3x3.textColor);
		((Button)findViewById(R.id.discountMoreClear)).setTextColor(WidgetProvider3x3.textColor);
		((Button)findViewById(R.id.discountMoreDetails)).setTextColor(WidgetProvider3x3.textColor);
	}

	/**
	 * Calls WidgetProvider3x3.updateTotal with mode 0 for this widget, then shows totalSaved as it
	 * stands after that call.
	 */
	public void onClickAdd(View view) {
		// Vibrate if enabled
		if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

		// Update total
		WidgetProvider3x3.updateTotal(this, widgetId, 0);

		// Update total view
		totalSavedView.setText("Total Saved: " + WidgetProvider3x3.totalFormat.format(WidgetProvider3x3.totalSaved));
	}

	public void onClickCancel(View view) {
		// Vibrate if enabled
		if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

		// Close the popup
		finish();
	}

	/**
	 * Works like onClickAdd but passes mode 1 to updateTotal.
	 */
	public void onClickClear(View view) {
		// Vibrate if enabled
		if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

		// Update total
		WidgetProvider3x3.updateTotal(this, widgetId, 1);

		// Update total view
		totalSavedView.setText("Total Saved: " + WidgetProvider3x3.totalFormat.format(WidgetProvider3x3.totalSaved));
	}

	/**
	 * Opens DiscountDetails for the same widget, with the animation zooming up from the tapped
	 * button's bounds.
	 */
	public void onClickDetails(View view) {
		// Vibrate if enabled
		if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

		// Intent to Discount Details activity
		Intent i = new Intent(DiscountMore.this, DiscountDetails.class);
		i.putExtra("widgetId", widgetId);

		// Start activity
		startActivity(i, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set up popup layout
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView or Android throws; dimAmount 0.5
		// half-darkens the screen behind the popup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);

		// Get data from intent
		Intent intent = getIntent();
		// -1 is the value used when the intent carries no id.
		widgetId = intent.getIntExtra("widgetId", -1);
		if(widgetId == -1) finish();

		// Get preferences
		prefs = getSharedPreferences("com.syvovo.madcalculator.preferences" + Integer.toString(widgetId), MODE_PRIVATE);

		// Vibrate if enabled
		if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

		// Get number formatting preferences
		if(prefs.getBoolean("locale", true)){
			// Locale-aware formats use the device's grouping and decimal separator; totals always
			// show exactly two decimals, counts zero to two.
			WidgetProvider3x3.totalFormat = NumberFormat.getNumberInstance(Locale.getDefault());
			WidgetProvider3x3.countFormat = NumberFormat.getNumberInstance(Locale.getDefault());
			WidgetProvider3x3.totalFormat.setMaximumFractionDigits(2);
			WidgetProvider3x3.totalFormat.setMinimumFractionDigits(2);
			WidgetProvider3x3.countFormat.setMaximumFractionDigits(2);
			WidgetProvider3x3.countFormat.setMinimumFractionDigits(0);
		}else{
			// Fixed patterns without grouping: 1234.5 shows as 1234.50 for a total, while a count
			// of 2.5 stays 2.5 and 3.0 shows as 3.
			WidgetProvider3x3.totalFormat = new DecimalFormat("0.00");
			WidgetProvider3x3.countFormat = new DecimalFormat("0.##");
		}

		// Get total
		WidgetProvider3x3.totalSaved = prefs.getFloat("discTotalSaved", 0f);

		// Set layout and apply themes
		setContentView(R.layout.discount_more);
		applyColorScheme();
	}
}
