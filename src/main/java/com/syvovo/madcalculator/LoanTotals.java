/*
 * Shows a dialog-style window with the payment, total paid and total interest for the loan saved
 * in one widget's preferences. onCreate reads the widget id, opens that widget's preferences file
 * and sets the shared number formats. It then computes the loan only if no total is cached, and
 * paints the views. Results, colors and formats live in static fields of WidgetProvider3x3, so
 * they stay for later launches in the same process. loadColors and computeLoan read widgetPrefs,
 * so they must run after onCreate assigns it.
 */
package com.syvovo.madcalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class LoanTotals extends AppCompatActivity {

	/**
	 * Per-widget preferences, named by appending the widget id; assigned in onCreate and read by
	 * every other method.
	 */
	SharedPreferences widgetPrefs;
	int widgetId;
	float density;

	private void loadColors() {

		// Index 3 selects this window's style slot; the same index suffixes every key read below,
		// such as bgndColor3.
		int[] widgetBgndcolors = WidgetProvider3x3.defaultBgndColors;

		int bgndClr = widgetBgndcolors[3];
		SharedPreferences widgetPrefsApp = getSharedPreferences(
			"com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
		boolean fullColors = widgetPrefsApp
			.getBoolean("fullColors", false);
		boolean rewardColors = widgetPrefsApp
			.getBoolean("rewardColors", false);

		int borderClr = 0xFFFFFFFF;
		int bgndTrans = 0;
		int borderTrans = 50;
		// Saved colors are used only when either app-wide flag is set; otherwise the defaults
		// apply: white border, opaque background, 50 percent border transparency.
		if (fullColors || rewardColors) {
			bgndClr = widgetPrefs.getInt("bgndColor" + Integer.toString(3), widgetBgndcolors[3]);
			bgndTrans = widgetPrefs.getInt("bgndTrans" + Integer.toString(3), 0);
			borderClr = widgetPrefs.getInt("borderColor" + Integer.toString(3), 0xFFFFFFFF);
			borderTrans = widgetPrefs.getInt("borderTrans" + Integer.toString(3), 80);
		}
		// Transparency is stored as a percentage and turned into an alpha from 0 to 255, e.g. 20
		// becomes 80, then round(204.0) = 204.
		bgndTrans = 100 - bgndTrans;
		int bgndAlpha = (int)Math.round(bgndTrans * 2.55);

		// Set background gradient
		int backAlpha = Color.alpha(bgndClr);
		int red = Color.red(bgndClr);
		int grn = Color.green(bgndClr);
		int blu = Color.blue(bgndClr);
		float[] hsv = new float[3];
		int[] rgb = new int[3];
		int cBright = 255;
		int clr1 = 0;
		int clr2 = 0;

		Color.colorToHSV(bgndClr,hsv);
		rgb[0] = red;
		rgb[1] = grn;
		rgb[2] = blu;
		// Weighted perceived brightness; pure red (255,0,0) gives sqrt(0.241 * 65025), about 125,
		// so it takes the first branch.
		cBright = (int)Math.sqrt(0.241 * (rgb[0] * rgb[0]) +
			0.691 * (rgb[1] * rgb[1]) + 0.068 * (rgb[2] * rgb[2]));

		// Bright colors get a wider spread of HSV value (-0.1 and +0.05) than dark ones (-0.02 and
		// +0.04), each taken from the saved original value.
		if (cBright >= 38) {
			float hsvSave = hsv[2]; // Save brightness
			hsv[2] -= 0.1;
			clr1 = Color.HSVToColor(backAlpha,hsv);
			hsv[2] = hsvSave; // Restore brightness
			hsv[2] += 0.05;
			clr2 = Color.HSVToColor(backAlpha,hsv);
		} else {
			float hsvSave = hsv[2]; // Save brightness
			hsv[2] -= 0.02;
			clr1 = Color.HSVToColor(backAlpha,hsv);
			hsv[2] = hsvSave; // Restore brightness
			hsv[2] += 0.04;
			clr2 = Color.HSVToColor(backAlpha,hsv);
		}

		// Stops run lighter, base, darker from left to right; & binds tighter than |, so each stop
		// keeps its RGB and its alpha is replaced by bgndAlpha.
		WidgetProvider3x3.bgndGradient = new int[] {
				(bgndAlpha << 24) | 0x00FFFFFF & clr2,
				(bgndAlpha << 24) | 0x00FFFFFF & bgndClr,
				(bgndAlpha << 24) | 0x00FFFFFF & clr1
		};

		// Same percent-to-alpha conversion; the default 50 gives round(127.5) = 128.
		WidgetProvider3x3.borderColor = ((int)Math.round((100 - borderTrans) * 2.55) << 24) | 0x00FFFFFF & borderClr;

		// Text color follows the same two app-wide flags, read again from the app preferences.
		if (getSharedPreferences("com.syvovo.madcalculator.preferences",
			Context.MODE_PRIVATE).getBoolean("fullColors", false)
			|| getSharedPreferences("com.syvovo.madcalculator.preferences",
			Context.MODE_PRIVATE).getBoolean("rewardColors", false)) {
			WidgetProvider3x3.textColor = widgetPrefs.getInt("textColor" + Integer.toString(3),
				WidgetProvider3x3.defaultTextColors[3]);
		} else {
			WidgetProvider3x3.textColor = WidgetProvider3x3.defaultTextColors[3];
		}

	}

	/**
	 * Fills the static payment and totals from the saved amount, annual percent rate and term; a
	 * frequency matching no spinner entry leaves numPayments at 0.
	 */
	private void computeLoan() {

		String[] radioLoanPayment = getResources()	.getStringArray(
			R.array.spnrLoanPayment);
		int numPayments = 0;
		double loanAmount = widgetPrefs.getFloat("loanAmount", 0);
		double loanInterest = widgetPrefs.getFloat("loanInterest", 0);
		int loanTerm = widgetPrefs.getInt("loanTerm", 0);
		if (widgetPrefs.getBoolean("loanTermIsYears", true)) {
			loanTerm *= 12;
		}
		String loanType = widgetPrefs.
			getString("loanPaymentFreq",getResources().getString(R.string.loan_monthly));

		// Reset first so a zero amount or term shows a payment of 0.
		WidgetProvider3x3.loanPayment = 0.0;

		if (loanAmount != 0 && loanTerm != 0) {
			// Calculate total number of payments
			if (radioLoanPayment[0].equals(loanType)) { // Monthly
				numPayments = loanTerm;
			} else if (radioLoanPayment[1].equals(loanType)) { // Bi-Monthly
				numPayments = 2 * loanTerm;
			} else if (radioLoanPayment[2].equals(loanType)) { // Weekly
				// Weekly is 52/12 = 13/3 payments per month, so 360 months gives 1560; bi-weekly
				// halves that, giving 780.
				numPayments = (int)Math.round((loanTerm * 13.0 / 3.0));
			} else if (radioLoanPayment[3].equals(loanType)) { // Bi-Weekly
				numPayments = (int)Math.round((loanTerm * 13 / 6.0));
			}
			// Periodic rate is the annual fraction divided by payments per year; 6 percent paid
			// monthly over 360 months gives 0.06 / 12 = 0.005.
			double rate = loanInterest / 100.0 / (numPayments / (loanTerm / 12.0));
			if (loanInterest == 0) {
				WidgetProvider3x3.loanPayment =  loanAmount / numPayments;
			} else {
				// Amortization formula r*P / (1 - (1+r)^-n); with r 0.005, n 360 and P 200000 the
				// payment is about 1199.10.
				WidgetProvider3x3.loanPayment = rate / (1 - Math.pow((1 + rate), -numPayments))
					* loanAmount;
			}
			// When the payment comes out as positive infinity, all three results are zeroed.
			if (WidgetProvider3x3.loanPayment == Double.POSITIVE_INFINITY
				|| WidgetProvider3x3.loanPayment == Double.NaN) {
				WidgetProvider3x3.loanPayment = 0.0;
				WidgetProvider3x3.loanTotalPaid = 0.0;
				WidgetProvider3x3.loanTotalInterest = 0.0;
			} else {
				// About 1199.10 * 360 = 431676 paid in total, of which 231676 is interest.
				WidgetProvider3x3.loanTotalPaid =  WidgetProvider3x3.loanPayment * numPayments;
				WidgetProvider3x3.loanTotalInterest = WidgetProvider3x3.loanTotalPaid - loanAmount;
			}
		}

	}

	private void refreshViews() {

		// Density converts the 3 dp corner radius and 1 dp stroke to pixels.
		density = getResources().getDisplayMetrics().density;

		// Colors are built only when no gradient is cached; otherwise the cached gradient, border
		// and text colors are reused.
		if (WidgetProvider3x3.bgndGradient == null) {
			loadColors();
		}

		GradientDrawable gradBgnd = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT, WidgetProvider3x3.bgndGradient);
		gradBgnd.setShape(GradientDrawable.RECTANGLE);
		gradBgnd.setCornerRadius(3.0f * density);
		gradBgnd.setStroke(Math.round(density), WidgetProvider3x3.borderColor);
		findViewById(R.id.layoutRoot)
			.setBackgroundDrawable(gradBgnd);

		((TextView)findViewById(R.id.txtTotalTitle)).setTextColor(WidgetProvider3x3.textColor);
		// Divider views share the border color.
		findViewById(R.id.view1).setBackgroundColor(WidgetProvider3x3.borderColor);
		findViewById(R.id.view2).setBackgroundColor(WidgetProvider3x3.borderColor);
		findViewById(R.id.view3).setBackgroundColor(WidgetProvider3x3.borderColor);

		((TextView)findViewById(R.id.lblPayment)).setTextColor(WidgetProvider3x3.textColor);
		((TextView)findViewById(R.id.lblTotalPaid)).setTextColor(WidgetProvider3x3.textColor);
		((TextView)findViewById(R.id.lblTotalInterest)).setTextColor(WidgetProvider3x3.textColor);

		TextView totPay = findViewById(R.id.txtPayment);
		totPay.setTextColor(WidgetProvider3x3.textColor);
		// amountFormat is set in onCreate, which must run before this.
		totPay.setText(WidgetProvider3x3.amountFormat.format(WidgetProvider3x3.loanPayment));
		TextView totPaid = findViewById(R.id.txtTotalPaid);
		totPaid.setTextColor(WidgetProvider3x3.textColor);
		totPaid.setText(WidgetProvider3x3.amountFormat.format(WidgetProvider3x3.loanTotalPaid));
		TextView totInt = findViewById(R.id.txtTotalInterest);
		totInt.setTextColor(WidgetProvider3x3.textColor);
		totInt.setText(WidgetProvider3x3.amountFormat
			.format(WidgetProvider3x3.loanTotalInterest));

	}

	/**
	 * Cancel handler: vibrates at the saved strength when haptics are on, then closes.
	 */
	public void onClickCancel(View view) {

		if (widgetPrefs.getBoolean("hapticFeedback", false)) {
			WidgetProvider3x3.performHaptic(
				LoanTotals.this, widgetPrefs.getInt("hapticStrength", 0));
		}
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before setContentView or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams myParams = getWindow().getAttributes();
		// Dims whatever is behind this window by half.
		myParams.dimAmount = 0.5f;
		getWindow().setAttributes(myParams);

		widgetId = getIntent().getIntExtra("widgetId", -1);
		if (widgetId == -1) {
			finish();
		}

		widgetPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences" + Integer
			.toString(widgetId), Context.MODE_PRIVATE);
		// With locale on, which is the default, amounts use locale grouping and exactly two
		// decimals, and other numbers up to two; otherwise fixed patterns with no grouping.
		boolean doLoc = widgetPrefs.getBoolean("locale", true);
		if (doLoc) {
			WidgetProvider3x3.amountFormat = NumberFormat.getNumberInstance(Locale.getDefault());
			WidgetProvider3x3.numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
			WidgetProvider3x3.amountFormat.setMaximumFractionDigits(2);
			WidgetProvider3x3.amountFormat.setMinimumFractionDigits(2);
			WidgetProvider3x3.numberFormat.setMaximumFractionDigits(2);
			WidgetProvider3x3.numberFormat.setMinimumFractionDigits(0);
		} else {
			WidgetProvider3x3.amountFormat = new DecimalFormat("0.00");
			WidgetProvider3x3.numberFormat = new DecimalFormat("0.##");
		}

		setContentView(R.layout.loan_totals_layout);

		// Computes only when the cached total paid is zero, so a nonzero total from an earlier
		// launch is shown unchanged.
		if (WidgetProvider3x3.loanTotalPaid == 0.0) {
			computeLoan();
		}

		refreshViews();
	}

}
