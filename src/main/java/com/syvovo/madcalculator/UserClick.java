/*
 * A floating editor that a widget button opens to change one stored value. The intent's widgetId
 * and type, plus the widget's stored chosenMode, pick a cell in prefKeys and labels, and that cell
 * decides the layout, the input limits and the preference key that gets written. onCreate calls
 * initFromIntent, applyTheme, setupAds and setupInputListeners in that order, and each step reads
 * the fields and views set by the ones before it. The keyboard's done action, or a tap in the
 * frequency, unit or currency pickers, commits to the per-widget preferences and closes the
 * activity. The first two paths also broadcast a widget update, while the currency picker starts a
 * CurrencyRateUpdater instead.
 */
package com.syvovo.madcalculator;

import android.app.ActivityOptions;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appinvite.AppInviteInvitation;

import java.util.Random;

public class UserClick extends AppCompatActivity {
	/**
	 * Indexed as [mode][type], with row 0 empty so that modes 1 to 5 index directly. In mode 4
	 * each currency row takes four slots (amountN_1, curbtnN_1, curbtnN_2, amountN_2), so the code
	 * reaches a neighbour with type ±1 or type ±3. In mode 5 the values sit at 0-7, the unitType
	 * keys at 8-15 and the unitCat keys at 16-19, so type+8 turns valueR_C into unitTypeR_C.
	 */
	private static final String[][] prefKeys = {{}, {"tipBillAmount", "tipSplit", "tipPercent",
			"tipDollars", "tipBillTotal"}, {"discItemPrice", "discItemName", "discPercent",
			"discTax"}, {"loanAmount", "loanInterest", "loanTerm", "loanPaymentFreq"},
			{"amount1_1", "curbtn1_1", "curbtn1_2", "amount1_2", "amount2_1", "curbtn2_1",
			"curbtn2_2", "amount2_2", "amount3_1", "curbtn3_1", "curbtn3_2", "amount3_2",
			"amount4_1", "curbtn4_1", "curbtn4_2", "amount4_2", "amount5_1", "curbtn5_1",
			"curbtn5_2", "amount5_2", "amount6_1", "curbtn6_1", "curbtn6_2", "amount6_2"}, {
			"value1_1", "value1_2", "value2_1", "value2_2", "value3_1", "value3_2", "value4_1",
			"value4_2", "unitType1_1", "unitType1_2", "unitType2_1", "unitType2_2", "unitType3_1",
			"unitType3_2", "unitType4_1", "unitType4_2", "unitCat1", "unitCat2", "unitCat3",
			"unitCat4"}};
	private String title;
	/**
	 * columnIndex and unitRow are parsed from the key's trailing digits. maxLength and
	 * decimalDigits are the limits that digitLimitWatcher reads each time the text changes, so
	 * changing them takes effect on the next keystroke.
	 */
	private int mode, type, widgetId, columnIndex, unitRow, maxLength, decimalDigits;
	/**
	 * widgetPrefs is the file for this widget only, named with widgetId appended. appPrefs is
	 * shared by the whole app and holds the ad and reward flags.
	 */
	private SharedPreferences appPrefs, widgetPrefs;
	private String[][] labels;
	private ListenerEditText primaryInput;
	/**
	 * Stays null unless the chosen layout has a second edit text; several branches below test it
	 * to tell the two-field form apart.
	 */
	ListenerEditText secondaryInput;
	private final static int INVITE_REQUEST_CODE = 1001;
    /**
     * 0 means the ad button opens the store listing; 1 or 2 means a tap shows the interstitial
     * again.
     */
    private int adOutcome;

	// Limits the number of integer and decimal digits that can be typed
	TextWatcher digitLimitWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Returns at once on empty text; deletions below call back into this watcher, and this
			// check ends that chain when the text is empty.
			if (s.length() == 0) {
				return;
			}
			String inputText = s.toString();
			if (inputText.contains(".")) {
				int decimalPosition = inputText.indexOf(".");
				if (mode == 5) {
					// In mode 5 the decimals allowed are whatever is left of maxLength: with
					// maxLength 10 and "123.", decimalPosition is 3, so 7 decimals are allowed.
					decimalDigits = maxLength - decimalPosition;
				}
				if (decimalPosition < s.length() - 1) {
					// The first dot is not the last character, so a dot typed at the end is a
					// second decimal point and is removed.
					if (inputText.charAt(inputText.length() - 1) == '.') {
						s.delete(s.length() - 1, s.length());
					} else if (inputText.substring(decimalPosition, inputText.length() - 1)
							.length() > decimalDigits) {
						s.delete(s.length() - 1, s.length());
					}
				} else {
					// A dot just typed at the end is removed when no decimals are allowed, such as
					// for the split count or the loan period.
					if (decimalDigits == 0) {
						s.delete(s.length() - 1, s.length());
					}
				}
			} else {
				// With no dot only length counts: with maxLength 4, typing "12345" goes back to
				// "1234".
				if (inputText.length() > maxLength) {
					s.delete(s.length() - 1, s.length());
				}
			}
		}
	};
	/**
	 * Index 0 is colour int 0, which is fully transparent, so even list rows show the background
	 * and odd rows get altRowColor.
	 */
	private int[] rowColors = {0, WidgetProvider3x3.altRowColor};

	// Combines the years and months inputs into a total number of months
	private Double computeTermValue() {
		String tempYearsString;
		String tempMonthsString;
		long tempYears = 0;
		double tempMonths = 0;
		double value;
		try {
			tempYearsString = primaryInput.getText().toString();
			tempMonthsString = secondaryInput.getText().toString();
			// An empty field counts as 0, so "" years and "6" months give 6.0.
			if (!tempYearsString.equals("")) {
				tempYears = Long.valueOf(tempYearsString);
			}
			if (!tempMonthsString.equals("")) {
				tempMonths = Double.valueOf(tempMonthsString);
			}
			// Years parse as a whole number and months may carry decimals: "2" and "6" give 2 * 12
			// + 6 = 30.0.
			tempYears = tempYears * 12;
			value = tempYears + tempMonths;
		} catch (NumberFormatException e) {
			// On unparsable text the activity closes and null tells the caller to stop without
			// writing anything.
			finish();
			return null;
		}
		return value;
	}

	private void initFromIntent() {
		// -1 stands for a missing extra; sendWidgetUpdate skips the broadcast in that case.
		widgetId = getIntent().getIntExtra("widgetId", -1);
		type = getIntent().getIntExtra("type", 0);
		// Built to match prefKeys row by row, so labels[mode][type] is the title for the key
		// prefKeys[mode][type]; rows 4 and 5 come from string arrays whose order must match those
		// key rows.
		labels = new String[][]{{}, {getResources().getString(R.string.showTip), getResources().getString(R.string.split),
				getResources().getString(R.string.percent), getResources().getString(R.string.dollarsEach),
				getResources().getString(R.string.total)}, {
				getResources().getString(R.string.price), getResources().getString
				(R.string.discount), getResources().getString(R.string.savings),
				getResources().getString(R.string.finalPrice)}, {
				getResources().getString(R.string.amount), getResources().getString(R.string
				.interest_rate), getResources().getString(R.string.loanPeriod),
				getResources().getString(R.string.frequency)},
				getResources().getStringArray(R.array.fxRateArrayShort),
				getResources().getStringArray(R.array.convTitleArray)};
		widgetPrefs = this.getSharedPreferences("com.syvovo.madcalculator.preferences" +
				Integer.toString(widgetId), Context.MODE_PRIVATE);
		appPrefs = this.getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
		if (widgetPrefs.getBoolean("hapticFeedback", false)) {
			WidgetProvider3x3.performHaptic(this, widgetPrefs.getInt("hapticStrength", 0));
		}
		// Counts opens per widget: a stored 79 becomes 80 on this open, and the next open shows
		// the limit screen instead of the editor.
		if (widgetPrefs.getInt("timesUsed", 0) >= 80) {
			showLimitReached();
		} else {
			// -1 stops counting for good; it also fails the >= 80 test, so the limit screen does
			// not come back.
			if (widgetPrefs.getInt("timesUsed", 0) != -1) {
				SharedPreferences.Editor editor = widgetPrefs.edit();
				editor.putInt("timesUsed", widgetPrefs.getInt("timesUsed", 0) + 1);
				editor.commit();
			}
			mode = widgetPrefs.getInt("chosenMode", 1);
			// A stored mode 0 is treated as the conversion mode 5; title is then picked with that
			// row.
			if (mode == 0)
				mode = 5;
			title = labels[mode][type];
			// Reads the digits of keys shaped like "amount3_2" or "value3_2": the last character
			// gives columnIndex 2, and the character two places before it gives unitRow 3.
			if (labels[4][0].equals(title) || labels[4][1].equals(title) || labels[5][0].equals
					(title) || labels[5][8].equals(title)) {
				columnIndex = Integer.valueOf(prefKeys[mode][type].substring(prefKeys[mode][type].length() - 1));
				unitRow = Integer.valueOf(prefKeys[mode][type].substring(prefKeys[mode][type].length() -
						3, prefKeys[mode][type].length() - 2));
			} else if (labels[5][16].equals(title)) {
				// Category keys such as "unitCat3" carry only the row, so only unitRow is set.
				unitRow = Integer.valueOf(prefKeys[mode][type].substring(prefKeys[mode][type].length() -
						1));
			}
			// The layout is chosen by comparing title strings. Each branch uses the cashback
			// variant while ads are on and no ad-free reward is active, and the plain variant
			// otherwise.
			if (labels[2][1].equals(title)) {
				if (appPrefs.getBoolean("ads", true) && !appPrefs.getBoolean("rewardAds", false)) {
					setContentView(R.layout.user_click_two_inputs_cashback);
				} else {
					setContentView(R.layout.user_click_two_inputs);
				}
			} else if (labels[3][3].equals(title)) {
				if (appPrefs.getBoolean("ads", true) && !appPrefs.getBoolean("rewardAds", false)) {
					setContentView(R.layout.user_click_picker_cashback);
				} else {
					setContentView(R.layout.user_click_picker);
				}
				setupPaymentFreqList(widgetPrefs);
			} else if (labels[4][1].equals(title)) {
				if (appPrefs.getBoolean("ads", true) && !appPrefs.getBoolean("rewardAds", false)) {
					setContentView(R.layout.user_click_picker_gallery_cashback);
				} else {
					setContentView(R.layout.user_click_picker_gallery);
				}
				setupCurrencyList(widgetPrefs);
			} else if (labels[5][8].equals(title) || labels[5][16].equals(title)) {
				if (appPrefs.getBoolean("ads", true) && !appPrefs.getBoolean("rewardAds", false)) {
					setContentView(R.layout.user_click_picker_cashback);
				} else {
					setContentView(R.layout.user_click_picker);
				}
				setupUnitList(widgetPrefs);
			} else {
				// In mode 5 the row's stored category and this cell's stored unit option, with
				// defaults taken from the row and column, choose between the plain input layout
				// and the _cal variant.
				if (mode == 5) {
					if (widgetPrefs.getInt(prefKeys[mode][unitRow - 1 + 16], unitRow - 1)
							== 0 && widgetPrefs.getInt(prefKeys[mode][type + 8], columnIndex - 1) == 8) {
						if (appPrefs.getBoolean("ads", true) && !appPrefs.getBoolean("rewardAds", false)) {
							setContentView(R.layout.user_click_input_cashback);
						} else {
							setContentView(R.layout.user_click_input);
						}
					} else {
						if (appPrefs.getBoolean("ads", true) && !appPrefs.getBoolean("rewardAds", false)) {
							setContentView(R.layout.user_click_input_cashback_cal);
						} else {
							setContentView(R.layout.user_click_input_cal);
						}
					}
				} else {
					if (appPrefs.getBoolean("ads", true) && !appPrefs.getBoolean("rewardAds", false)) {
						setContentView(R.layout.user_click_input_cashback_cal);
					} else {
						setContentView(R.layout.user_click_input_cal);
					}
					if (labels[3][2].equals(title)) {
						setupLoanTermList(widgetPrefs);
					}
				}
			}
			// findViewById returns null for either field when the layout lacks it; the picker
			// layouts depend on this to skip keyboard setup.
			primaryInput = findViewById(R.id.editText);
			secondaryInput = findViewById(R.id.editTextSecond);
			// The default of 2 digits applies to every title not named below.
			maxLength = 2;
			if (labels[1][0].equals(title) || labels[1][3].equals(title) || labels[1][4]
					.equals(title)) {
				maxLength = 4;
			} else if (labels[2][0].equals(title)) {
				maxLength = 6;
			} else if (labels[4][0].equals(title)) {
				maxLength = 6;
				// On the left-hand amount the currency comes from the next key (curbtn_1),
				// defaulting to the default currency. On the right-hand amount it comes from the previous
				// key, defaulting to that row's default currency. substring(6,7) is the row digit
				// of "amountN_x".
				if ("1".equals(prefKeys[mode][type].substring(prefKeys[mode][type].length() -
						1))) {
					title += " " + WidgetProvider3x3.currencyCodes[widgetPrefs.getInt(prefKeys[mode][type + 1],
							WidgetProvider3x3.defaultCurrency)];
				} else {
					// defaultCurrencies is loaded lazily from the widget's preferences before the
					// row's default currency is read.
					if (WidgetProvider3x3.defaultCurrencies == null) {
						WidgetProvider3x3.loadDefaultCurrencies(widgetPrefs);
					}
					title += " " + WidgetProvider3x3.currencyCodes[widgetPrefs.getInt(prefKeys[mode][type - 1]
							, WidgetProvider3x3.defaultCurrencies[Integer.valueOf(prefKeys[mode][type]
							.substring(6, 7)) - 1])];
				}
			} else if (labels[3][0].equals(title)) {
				maxLength = 8;
			} else if (labels[3][2].equals(title)) {
				maxLength = 2;
				if (!widgetPrefs.getBoolean("loanTermIsYears", true))
					maxLength = 3;
			} else if (labels[5][0].equals(title)) {
				maxLength = 10;
				// The row's unit category, stored under unitCatN and defaulting to row - 1, picks
				// which unitNames row gives the title suffix.
				int fromUnitCatIndex = widgetPrefs.getInt(prefKeys[mode][unitRow - 1 + 16], unitRow -
						1);
				// Category index 2 also lets a minus sign be typed; the other categories keep the
				// layout's input type.
				if (fromUnitCatIndex == 2)
					primaryInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType
                            .TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
				title += " " + WidgetProvider3x3.unitNames[fromUnitCatIndex][widgetPrefs.getInt
						(prefKeys[mode][type + 8], columnIndex - 1)];
			}
			// Two decimals by default, none for counts and periods, and three for the one label
			// named here; in mode 5 the watcher recomputes this value on each change.
			decimalDigits = 2;
			if (labels[1][1].equals(title) || labels[3][2].equals(title)) {
				decimalDigits = 0;
			} else if (labels[2][3].equals(title)) {
				decimalDigits = 3;
			}
		}
	}

	public void onClickAllCur(View view) {
		if (widgetPrefs.getBoolean("hapticFeedback", false)) {
			WidgetProvider3x3.performHaptic(this, widgetPrefs.getInt("hapticStrength", 0));
		}
		// Highlights the right-hand tab and clears the left, the reverse of onClickCommonCur.
		findViewById(R.id.imageBackgroundLeft).setBackgroundColor(Color.TRANSPARENT);
		findViewById(R.id.imageBackgroundRight).setBackgroundColor(WidgetProvider3x3.borderColor);
		ListView currencyListView = findViewById(R.id.listCurrencies);
		Integer[] currencyArray = new Integer[WidgetProvider3x3.currencyCodes.length];
		for (int i = 0; i < WidgetProvider3x3.currencyCodes.length; i++) {
			currencyArray[i] = i;
		}
		// The list's click handler tells this full list from the common one by the adapter's count.
		currencyListView.setAdapter(new CurrencyIconAdapter(getBaseContext(), currencyArray));
	}

	public void onClickCommonCur(View view) {
		if (widgetPrefs.getBoolean("hapticFeedback", false)) {
			WidgetProvider3x3.performHaptic(this, widgetPrefs.getInt("hapticStrength", 0));
		}
		findViewById(R.id.imageBackgroundLeft).setBackgroundColor(WidgetProvider3x3.borderColor);
		findViewById(R.id.imageBackgroundRight).setBackgroundColor(Color.TRANSPARENT);
		ListView currencyListView = findViewById(R.id.listCurrencies);
		currencyListView.setAdapter(new CurrencyIconAdapter(getBaseContext(), WidgetProvider3x3
                .commonCurrencies));
	}

	public void onClickGreatApps(View view) {
		if (widgetPrefs.getBoolean("hapticFeedback", false)) {
			WidgetProvider3x3.performHaptic(this, widgetPrefs.getInt("hapticStrength", 0));
		}
        // adOutcome is 0 by default and is set again by the delayed runnables in setupAds.
        if (adOutcome == 0) {
            try {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market" +
                        "://developer?id=Sample_Dev"));
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                final ActivityOptions viewSelfOptions = ActivityOptions.makeScaleUpAnimation
                        (view, 0, 0, view.getWidth(), view.getHeight());
                startActivity(launchIntent, viewSelfOptions.toBundle());
            } catch (android.content.ActivityNotFoundException e) {
                // Used when no app handles the market scheme; the same listing opens in a browser.
                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play" +
                        ".google.com/store/apps/developer?id=Sample_Dev"));
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(launchIntent);
            }
        } else {
            WidgetProvider3x3.interstitialAd.show(this);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content view is set, and initFromIntent sets one, so it has to stay
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The content frame gets a 300 ms fade-in if it already exists at this point.
		final View dialog = findViewById(android.R.id.content);
		if (dialog != null) {
			android.view.animation.Animation fadeIn = new android.view.animation
					.AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(300);
			AnimationSet animation = new AnimationSet(true);
			animation.addAnimation(fadeIn);
			dialog.setAnimation(animation);
		}
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dims whatever lies behind this floating window to half.
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
		// applyTheme and setupInputListeners need the layout, mode, title and inputs set here, and
		// setupAds needs appPrefs, so this call must come before them.
		initFromIntent();
		applyTheme();
		setupAds();
		setupInputListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void applyTheme() {
		final float density = this.getResources().getDisplayMetrics().density;
		LinearLayout parentLayout = findViewById(R.id.parentLayout);
		// Colours are read per theme, with keys such as "bgndColor" plus
		// WidgetProvider3x3.themeIndex; the fallbacks come from per-mode default tables.
		int bgndColor = widgetPrefs.getInt("bgndColor" + Integer.toString(WidgetProvider3x3.themeIndex),
				WidgetProvider3x3.defaultBgndColors[mode]);
		// Transparency is stored as a percentage; convert the remaining opacity to 0-255
		int bgndAlpha = (int) Math.round((100 - widgetPrefs.getInt("bgndTrans" + Integer.toString(WidgetProvider3x3.themeIndex), 0)) * 2.55);
		// The gradient alpha never drops below 200: transparency 20% gives 204, and 200 + 204 is
		// capped at 255; full transparency gives 0 + 200 = 200.
		int[] gradientColors = makeGradientColors(bgndColor, Math.min(200 + bgndAlpha, 255));
		int borderColor = widgetPrefs.getInt("borderColor" + Integer.toString(WidgetProvider3x3.themeIndex), Color.WHITE);
		int borderAlpha = (int) Math.round((100 - widgetPrefs.getInt("borderTrans" + Integer.toString(WidgetProvider3x3.themeIndex),
				80)) * 2.55);
		// Keeps the border's RGB and replaces its alpha; the default 80% transparency gives
		// round(20 * 2.55) = 51. The result is written to a static field that the tab highlights
		// and ruler lines read.
		WidgetProvider3x3.borderColor = borderColor & 0x00FFFFFF | borderAlpha << 24;
		WidgetProvider3x3.textColor = widgetPrefs.getInt("textColor" + Integer.toString(WidgetProvider3x3.themeIndex),
				WidgetProvider3x3.defaultTextColors[mode]);
		GradientDrawable bgndDrawable = new GradientDrawable(GradientDrawable.Orientation
				.LEFT_RIGHT, gradientColors);
		bgndDrawable.setShape(GradientDrawable.RECTANGLE);
		bgndDrawable.setCornerRadius(3f * density);
		bgndDrawable.setStroke(Math.round(1.0f * density), WidgetProvider3x3.borderColor);
		final float[] radii = {3f * density, 3f * density, 3f * density, 3f * density, 3f
				* density, 3f * density, 3f * density, 3f * density};
		RoundRectShape shadowShape = new RoundRectShape(radii, null, null);
		ShapeDrawable shadowDrawable = new ShapeDrawable(shadowShape);
		// A translucent black rounded rectangle with the same 3dp corners serves as a drop shadow.
		shadowDrawable.getPaint().setColor(0x60000000);
		Drawable[] layers = new Drawable[]{shadowDrawable, bgndDrawable};
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// The shadow is shifted 1dp right and down, and the background stops 3dp short on the
		// right and 4dp short at the bottom, so the shadow shows at the lower-right edge.
		layerDrawable.setLayerInset(0, Math.round(1.0f * density), Math.round(1.0f * density), 0, 0);
		layerDrawable.setLayerInset(1, 0, 0, Math.round(3f * density), Math.round(4f * density));
		parentLayout.setBackgroundDrawable(layerDrawable);
		findViewById(R.id.titleRuler1).setBackgroundColor(WidgetProvider3x3.borderColor);
		View titleRuler2 = findViewById(R.id.titleRuler2);
		if (titleRuler2 != null)
			titleRuler2.setBackgroundColor(WidgetProvider3x3.borderColor);
		View buttonRuler = findViewById(R.id.buttonRuler);
		if (buttonRuler != null)
			buttonRuler.setBackgroundColor(WidgetProvider3x3.borderColor);
		// Only the limit-screen layouts have this row, so the title and the review, invite, later
		// and cashback buttons are wired only then.
		View bottomButtonRow = findViewById(R.id.bottomButtonRow);
		if (bottomButtonRow != null) {
			TextView titleText = findViewById(R.id.titleText);
			titleText.setTextColor(WidgetProvider3x3.textColor);
			titleText.setText(title);
			bottomButtonRow.setBackgroundColor(WidgetProvider3x3.borderColor);
			TextView reviewButton = findViewById(R.id.reviewButton);
			reviewButton.setTextColor(WidgetProvider3x3.textColor);
			reviewButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					if (widgetPrefs.getBoolean("hapticFeedback", false)) {
						WidgetProvider3x3.performHaptic(UserClick.this, widgetPrefs.getInt("hapticStrength", 0));
					}
					// Stores -1 so this widget never counts opens or shows this screen again, then
					// opens the store listing with the same browser fallback.
					widgetPrefs.edit().putInt("timesUsed", -1).commit();
					try {
						Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market" +
								"://details?id=com.example.widgetapp"));
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						final ActivityOptions viewSelfOptions = ActivityOptions.makeScaleUpAnimation
								(view, 0, 0, view.getWidth(), view.getHeight());
						startActivity(launchIntent, viewSelfOptions.toBundle());
					} catch (android.content.ActivityNotFoundException e) {
						Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play" +
								".google.com/store/apps/details?id=com.example.widgetapp"));
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(launchIntent);
					}
					finish();
				}
			});
			TextView inviteButton = findViewById(R.id.inviteButton);
			inviteButton.setTextColor(WidgetProvider3x3.textColor);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					widgetPrefs.edit().putInt("timesUsed", -1).commit();
					try {
						Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string
								.invitation_title)).setMessage(getString(R.string.invitation_message)).setCustomImage
								(Uri.parse("android.resource://com.syvovo.madcalculator/drawable" +
										"/ic_launcher")).setDeepLink(Uri.parse(getString(R.string.invitation_deep_link))).build();
						// The invite result comes back in onActivityResult, which closes the
						// activity; if the builder throws, a toast shows and the activity closes
						// here.
						startActivityForResult(intent, INVITE_REQUEST_CODE);
					} catch (Exception e) {
						Toast.makeText(getBaseContext(), "Unable to send app invite", Toast
								.LENGTH_SHORT).show();
						finish();
					}
				}
			});
			TextView laterButton = findViewById(R.id.laterButton);
			laterButton.setTextColor(WidgetProvider3x3.textColor);
			laterButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					if (widgetPrefs.getBoolean("hapticFeedback", false)) {
						WidgetProvider3x3.performHaptic(UserClick.this, widgetPrefs.getInt("hapticStrength", 0));
					}
					widgetPrefs.edit().putInt("timesUsed", -1).commit();
					finish();
				}
			});
			((TextView) findViewById(R.id.cashbackButton)).setTextColor(WidgetProvider3x3.textColor);
			findViewById(R.id.cashbackButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					if (widgetPrefs.getBoolean("hapticFeedback", false)) {
						WidgetProvider3x3.performHaptic(UserClick.this, widgetPrefs.getInt("hapticStrength", 0));
					}
					// Resets the count to 0 instead of -1, so the limit screen returns after 80
					// more opens.
					widgetPrefs.edit().putInt("timesUsed", 0).commit();
					finish();
				}
			});
		}
		// The picker layouts show the title in this view rather than in titleText.
		TextView pickerTitleText = findViewById(R.id.titleTextPicker);
		if (pickerTitleText != null) {
			pickerTitleText.setTextColor(WidgetProvider3x3.textColor);
			pickerTitleText.setText(title);
		}
		TextView cashbackText = findViewById(R.id.cashtext1);
		if (cashbackText != null) {
			cashbackText.setTextColor(WidgetProvider3x3.textColor);
			((TextView) findViewById(R.id.cashtext2)).setTextColor(WidgetProvider3x3.textColor);
		}
	}

	private void setupAds() {
        final Button adButton = findViewById(R.id.amazonButton);
        if (adButton != null) {
            // With no interstitial cached, one starts loading and the button stays hidden; it
            // slides in later as a plain store link.
            if (WidgetProvider3x3.interstitialAd == null) {
                WidgetProvider3x3.loadInterstitialAd(this);
                adButton.setVisibility(View.INVISIBLE);
                // The delay is 0 to 1999 ms; the animation slides the button in from 2000 px left
                // over 750 ms.
                new Handler().postDelayed(new Runnable() {
                            public void run() {
                                adOutcome = 0;
                                adButton.setVisibility(View.VISIBLE);
                                adButton.setText(getResources().getString(R.string.exploreMoreApps));
                                TranslateAnimation animate = new TranslateAnimation
                                        (-2000.0f, 0.0f, 0.0f, 0.0f);
                                animate.setDuration(750);
                                adButton.startAnimation(animate);
                            }
                }, new Random().nextInt(2000));
            } else {
                // nextInt(4) == 1 holds one time in four on average; then the cached interstitial
                // shows at once.
                int randomNumber = new Random().nextInt(4);
                if (randomNumber == 1) {
                    WidgetProvider3x3.interstitialAd.show(this);
                    adButton.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            String[] amazonOptions = {getResources().getString(R.string
                                    .exploreMoreApps), getResources().getString(R.string
                                    .shopOnAmazon), getResources().getString(R.string
                                    .moreAppsButton)};
                            // Gives 1 or 2, which picks one of the last two labels and makes
                            // onClickGreatApps show the interstitial instead of the store link.
                            adOutcome = new Random().nextInt(2) + 1;
                            adButton.setVisibility(View.VISIBLE);
                            adButton.setText(amazonOptions[adOutcome]);
                            TranslateAnimation animate = new TranslateAnimation(-2000.0f, 0.0f,
                                    0.0f, 0.0f);
                            animate.setDuration(750);
                            adButton.startAnimation(animate);
                        }
                    }, new Random().nextInt(2000));
                } else {
                    // In the other three cases a banner loads in the layout's adView, if it has
                    // one.
                    AdView adView = findViewById(R.id.adView);
                    if (adView != null) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
		// Rewards last 7 days, 7 * 24 * 60 * 60 * 1000 = 604800000 ms, which fits in an int. The
		// layout was already chosen from rewardAds, so expiry shows on the next open.
		if (appPrefs.getBoolean("rewardAds", false) && System.currentTimeMillis() >
				appPrefs.getLong("adsTime", 0) + 7 * 24 * 60 * 60 * 1000) {
			appPrefs.edit().putBoolean("rewardAds", false).commit();
		}
		if (appPrefs.getBoolean("rewardColors", false) && System.currentTimeMillis() >
				appPrefs.getLong("colorsTime", 0) + 7 * 24 * 60 * 60 * 1000) {
			appPrefs.edit().putBoolean("rewardColors", false).commit();
		}
	}

	private void setupInputListeners() {
        if (primaryInput != null) {
            primaryInput.setTextColor(WidgetProvider3x3.textColor);
            // Keeps the soft keyboard open while the editor is shown.
            getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // labels[2][1] accepts free text saved as a string, so the digit limits are not
            // applied to it.
            if (!labels[2][1].equals(title))
                primaryInput.addTextChangedListener(digitLimitWatcher);
            primaryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Either the keyboard's done action or a hardware Enter press commits; the key
					// release is ignored so only one commit happens.
					if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent
							.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
						SharedPreferences.Editor editor = widgetPrefs.edit();
						// This cell is stored as the raw text, not parsed as a number.
						if (mode == 2 && type == 1) {
							editor.putString(prefKeys[mode][type], primaryInput.getText().toString
									());
						} else {
							float tempValue = 0;
							// Only the single-field form is parsed here; bad text closes the
							// activity without saving.
							if (secondaryInput == null) {
								try {
									tempValue = Float.parseFloat(primaryInput.getText().toString());
								} catch (NumberFormatException e) {
									finish();
									return false;
								}
							}
							// These two cells are stored as int, so the fraction is truncated: 3.9
							// becomes 3.
							if ((mode == 1 && type == 1) || (mode == 3 && type == 2)) {
								editor.putInt(prefKeys[mode][type], (int) tempValue);
							} else {
								// Mode 5 stores strings: with two fields, years * 12 + months from
								// computeTermValue; with one field, the text exactly as typed.
								if (mode == 5 && secondaryInput != null) {
									try {
										Double tempValueDouble = computeTermValue();
										if (tempValueDouble == null) return false;
										editor.putString(prefKeys[mode][type], String.valueOf
												(tempValueDouble));
									} catch (NumberFormatException e) {
										finish();
										return false;
									}
								} else if (mode == 5) {
									editor.putString(prefKeys[mode][type], primaryInput.getText().toString
											());
								} else {
									editor.putFloat(prefKeys[mode][type], tempValue);
								}
							}
						}
						// Records which tip field was edited last.
						if (mode == 1) {
							editor.putInt("idETTip", type);
						} else if (mode == 4) {
							// The other amount of the same currency row is marked -1: amount1_1 at
							// type 0 marks amount1_2 at type 3, and the reverse.
							if (columnIndex == 1) {
								editor.putFloat(prefKeys[mode][type + 3], -1);
							} else {
								editor.putFloat(prefKeys[mode][type - 3], -1);
							}
						} else if (mode == 5) {
							if (columnIndex == 1) {
								editor.putString(prefKeys[mode][type + 1], "-1");
							} else {
								editor.putString(prefKeys[mode][type - 1], "-1");
							}
						}
						editor.commit();
						sendWidgetUpdate();
						finish();
					}
					// Returning false leaves the event to the default editor handling.
					return false;
				}
			});
			primaryInput.setKeyImeChangeListener(new ListenerEditText.KeyImeListener() {
				@Override
				public void onKeyIme(int keyCode, KeyEvent event) {
					// The back key seen by the edit text closes the activity without saving.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
					}
				}
			});
			primaryInput.requestFocus();
			if (secondaryInput != null) {
				secondaryInput.setTextColor(WidgetProvider3x3.textColor);
				secondaryInput.addTextChangedListener(digitLimitWatcher);
				secondaryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() ==
								KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent
								.ACTION_DOWN)) {
							SharedPreferences.Editor editor = widgetPrefs.edit();
							// The second field always saves the combined years and months from
							// both fields, then marks the neighbouring key the same way mode 5
							// does.
							Double tempValueDouble = computeTermValue();
							if (tempValueDouble == null) return false;
							editor.putString(prefKeys[mode][type], String.valueOf
									(tempValueDouble));
							if (columnIndex == 1) {
								editor.putString(prefKeys[mode][type + 1], "-1");
							} else {
								editor.putString(prefKeys[mode][type - 1], "-1");
							}
							editor.commit();
							sendWidgetUpdate();
							finish();
						}
						return false;
					}
				});
				secondaryInput.setKeyImeChangeListener(new ListenerEditText.KeyImeListener() {
					@Override
					public void onKeyIme(int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
						}
					}
				});
			}
		}
	}

	private int[] makeGradientColors(int bgndColor, int gradientAlpha) {
        int[] gradientColors = new int[3];
		final int alpha = Color.alpha(bgndColor);
		int lightBgndColor;
		int deepBgndColor;
		float[] hsv = new float[3];
		Color.colorToHSV(bgndColor, hsv);
		int[] rgbArray = {Color.red(bgndColor), Color.green(bgndColor), Color.blue(bgndColor)};
		// A weighted brightness from 0 to 255: pure white gives 255 * sqrt(1.0) = 255, black gives
		// 0.
		final double luminance = Math.sqrt(0.241 * rgbArray[0] * rgbArray[0] + 0.691 * rgbArray[1]
				* rgbArray[1] + 0.068 * rgbArray[2] * rgbArray[2]);
		// Brighter colours get a stronger lighter end (+0.025 value) than dark ones (+0.010); both
		// get a darker end at -0.050.
		if ((int) luminance >= 35) {
			final float originalValue = hsv[2];
			hsv[2] -= 0.050;
			// HSVToColor pins values outside 0 to 1, so white's lighter end stays white and
			// black's darker end stays black.
			deepBgndColor = Color.HSVToColor(alpha, hsv);
			hsv[2] = originalValue;
			hsv[2] += 0.025;
			lightBgndColor = Color.HSVToColor(alpha, hsv);
		} else {
			final float originalValue = hsv[2];
			hsv[2] -= 0.050;
			deepBgndColor = Color.HSVToColor(alpha, hsv);
			hsv[2] = originalValue;
			hsv[2] += 0.010;
			lightBgndColor = Color.HSVToColor(alpha, hsv);
		}
		// The alpha taken from bgndColor is replaced in all three stops, which run light, base,
		// deep from left to right.
		gradientColors[0] = lightBgndColor & 0x00FFFFFF | gradientAlpha << 24;
		gradientColors[1] = bgndColor & 0x00FFFFFF | gradientAlpha << 24;
		gradientColors[2] = deepBgndColor & 0x00FFFFFF | gradientAlpha << 24;
		return gradientColors;
	}

	private void setupCurrencyList(final SharedPreferences widgetPrefs) {
		findViewById(R.id.imageBackgroundLeft).setBackgroundColor(WidgetProvider3x3.borderColor);
		findViewById(R.id.imageBackgroundRight).setBackgroundColor(Color.TRANSPARENT);
		ListView currencyListView = findViewById(R.id.listCurrencies);
		currencyListView.setAdapter(new CurrencyIconAdapter(getBaseContext(), WidgetProvider3x3
                .commonCurrencies));
		currencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (widgetPrefs.getBoolean("hapticFeedback", false)) {
                    WidgetProvider3x3.performHaptic(UserClick.this, widgetPrefs.getInt("hapticStrength", 0));
                }
                SharedPreferences.Editor editor = widgetPrefs.edit();
				String[] fromCurrencies;
                String[] toCurrencies;
                // An adapter no longer than the common list means the common list is showing,
                // so the position must be mapped through it.
                if (parent.getAdapter().getCount() <= WidgetProvider3x3.commonCurrencies.length) {
                    editor.putInt(prefKeys[mode][type], WidgetProvider3x3.commonCurrencies[position]);
                    fromCurrencies = new String[]{WidgetProvider3x3.currencyCodes[WidgetProvider3x3.commonCurrencies[position]]};
                } else {
                    editor.putInt(prefKeys[mode][type], position);
                    fromCurrencies = new String[]{WidgetProvider3x3.currencyCodes[position]};
                }
                // defaultCurrencies must be loaded before the right-hand default is looked up
                // below.
                if (WidgetProvider3x3.defaultCurrencies == null) {
					WidgetProvider3x3.loadDefaultCurrencies(widgetPrefs);
                }
                // For a left-hand button the picked currency is the source and the stored
                // right-hand currency the target. For a right-hand button they are swapped, so
                // fromCurrencies always holds the row's left currency.
                if ("1".equals(prefKeys[mode][type].substring(prefKeys[mode][type].length() -
                        1))) {
                    toCurrencies = new String[]{WidgetProvider3x3.currencyCodes[widgetPrefs.getInt
                            (prefKeys[mode][type + 1], WidgetProvider3x3.defaultCurrencies[Integer.valueOf
                                    (prefKeys[mode][type].substring(6, 7)) - 1])]};
                } else {
                    toCurrencies = new String[]{WidgetProvider3x3.currencyCodes[widgetPrefs.getInt
                            (prefKeys[mode][type - 1], WidgetProvider3x3.defaultCurrency)]};
                    String[] swap = fromCurrencies;
                    fromCurrencies = toCurrencies;
                    toCurrencies = swap;
                }
                // The zero-based row number from the key.
                int[] rows = {Integer.valueOf(prefKeys[mode][type].substring(6, 7)) - 1};
                editor.commit();
                // Prefs are committed first, then the rate lookup gets the application context,
                // since this activity closes right after.
                CurrencyRateUpdater currencyRateUpdater = new CurrencyRateUpdater(getApplicationContext
                        (), widgetId, fromCurrencies, toCurrencies, rows);
                currencyRateUpdater.execute(new String[0]);
                finish();
			}
		});
	}

	private void setupLoanTermList(final SharedPreferences widgetPrefs) {
		ListView listView = new ListView(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		LinearLayout pickerLayout = findViewById(R.id.parentLayout);
		// The new list is inserted at child index 4 when the layout has four children, and at
		// index 3 otherwise.
		if (pickerLayout.getChildCount() == 4) {
			pickerLayout.addView(listView, 4);
		} else {
			pickerLayout.addView(listView, 3);
		}
		String[] frequencyOptions = getResources().getStringArray(R.array.timeFrequencyArray);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout
				.simple_list_item_single_choice, frequencyOptions) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				final TextView itemTextView = v.findViewById(android.R.id.text1);
				itemTextView.setTextColor(WidgetProvider3x3.textColor);
				return v;
			}
		});
		// Restores the last chosen option, 0 by default, as the checked row.
		int checkedLoanTerm = widgetPrefs.getInt("checkedLoanTerm", 0);
		listView.setItemChecked(checkedLoanTerm, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position,
									long id) {
				if (widgetPrefs.getBoolean("hapticFeedback", false)) {
					WidgetProvider3x3.performHaptic(UserClick.this, widgetPrefs.getInt("hapticStrength", 0));
				}
				SharedPreferences.Editor editor = widgetPrefs.edit();
				// Row 0 means years, allowing 2 digits; any other row allows 3. maxLength changes
				// at once for the open input, and the list does not close the activity.
				if (position == 0) {
					editor.putBoolean("loanTermIsYears", true);
					maxLength = 2;
				} else {
					editor.putBoolean("loanTermIsYears", false);
					maxLength = 3;
				}
				editor.putInt("checkedLoanTerm", position);
				editor.commit();
			}
		});
	}

	private void setupPaymentFreqList(final SharedPreferences widgetPrefs) {
		// The payment frequency picker reuses the currency list view from the picker layout.
		ListView listView = findViewById(R.id.listCurrencies);
		String[] freqListOptions = getResources().getStringArray(R.array
				.loanPaymentFreqArray);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout
				.user_click_picker_frequency, freqListOptions) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				final TextView itemTextView = v.findViewById(android.R.id.text1);
				itemTextView.setTextColor(WidgetProvider3x3.textColor);
				v.setBackgroundColor(rowColors[position % 2]);
				return v;
			}
		});
		int checkedPaymentFreq = widgetPrefs.getInt("checkedPaymentFreq", 0);
		listView.setItemChecked(checkedPaymentFreq, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (widgetPrefs.getBoolean("hapticFeedback", false)) {
					WidgetProvider3x3.performHaptic(UserClick.this, widgetPrefs.getInt("hapticStrength", 0));
				}
				// The stored payment frequency is the row's displayed, localised text, with the
				// position saved alongside it.
				String value = ((TextView) view).getText().toString();
				SharedPreferences.Editor editor = widgetPrefs.edit();
				editor.putString("loanPaymentFreq", value);
				editor.putInt("checkedPaymentFreq", position);
				editor.commit();
				sendWidgetUpdate();
				finish();
			}
		});
	}

	private void setupUnitList(final SharedPreferences widgetPrefs) {
		final float density = this.getResources().getDisplayMetrics().density;
		int catNo = 0;
		int categoryOption = 0;
        String[] unitOptions;
        if (labels[5][8].equals(title)) {
            // The row's category, defaulting to row - 1, indexes the nine-entry array below, so it
            // must be 0 to 8.
            catNo = widgetPrefs.getInt("unitCat" + Integer.toString(unitRow), unitRow - 1);
            int[] unitOptionArrays = {R.array.area, R.array.currency, R.array.digitsArray, R.array.length, R.array.temperature, R.array.timeUnitArray, R.array.volume, R.array.weight, R.array.yearsArray};
            unitOptions = getResources().getStringArray(unitOptionArrays[catNo]);
            // The checked row is the stored unit option, defaulting to column - 1.
            categoryOption = widgetPrefs.getInt(prefKeys[mode][type], columnIndex - 1);
            TextView pickerTitleText = findViewById(R.id.titleTextPicker);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pickerTitleText
                    .getLayoutParams();
            // Sets 32dp margins on both sides of the unit picker title.
            params.setMargins(Math.round(32f * density), 0, Math.round(32f * density), 0);
            pickerTitleText.setLayoutParams(params);
        } else {
            // The category picker lists categories, defaulting to row - 1.
            unitOptions = getResources().getStringArray(R.array.convCatArray);
            categoryOption = widgetPrefs.getInt(prefKeys[mode][type], unitRow - 1);
        }
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout
                .user_click_picker_frequency, unitOptions) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                final TextView itemTextView = v.findViewById(android.R.id.text1);
                itemTextView.setTextColor(WidgetProvider3x3.textColor);
                v.setBackgroundColor(rowColors[position % 2]);
                return v;
            }
        };
        ListView listView = findViewById(R.id.listCurrencies);
        listView.setAdapter(arrayAdapter);
        listView.setItemChecked(categoryOption, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (widgetPrefs.getBoolean("hapticFeedback", false)) {
                    WidgetProvider3x3.performHaptic(UserClick.this, widgetPrefs.getInt("hapticStrength", 0));
                }
                SharedPreferences.Editor editor = widgetPrefs.edit();
                editor.putInt(prefKeys[mode][type], position);
                // Changing a row's category resets it: for row 2, unitType2_1 becomes 0,
                // unitType2_2 becomes 1, value2_1 becomes "1" and value2_2 becomes "-1".
                if (labels[5][16].equals(title)) {
                    editor.putInt("unitType" + unitRow + "_1", 0);
                    editor.putInt("unitType" + unitRow + "_2", 1);
                    editor.putString("value" + unitRow + "_1", "1");
                    editor.putString("value" + unitRow + "_2", "-1");
                }
                editor.commit();
                sendWidgetUpdate();
                finish();
            }
        });
    }

	private void showLimitReached() {
		// mode stays 0 and primaryInput stays null here, so setupInputListeners does nothing and
		// applyTheme uses the mode-0 default colours.
		title = getResources().getString(R.string.congrats);
		setContentView(R.layout.user_click_result_float);
		SharedPreferences.Editor editor = widgetPrefs.edit();
		// Counting stops as soon as this screen shows; only the cashback button sets it back to 0.
		editor.putInt("timesUsed", -1);
		editor.commit();
	}

	private void sendWidgetUpdate() {
		int[] ids = {widgetId};
		// A missing widget id means there is nothing to refresh. Otherwise the provider gets an
		// explicit update intent with the id under the extra key "widget_ids".
		if (ids[0] != -1) {
			Intent intent = new Intent(this.getBaseContext(), WidgetProvider3x3.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra("widget_ids", ids);
			this.sendBroadcast(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The activity closes whether or not the invite was sent; a toast appears only when it was
		// not.
		if (requestCode == INVITE_REQUEST_CODE) {
			if (resultCode != RESULT_OK) {
				Toast.makeText(getBaseContext(), getString(R.string.invitation_not_sent), Toast
						.LENGTH_SHORT).show();
			}
			finish();
		}
	}
}
