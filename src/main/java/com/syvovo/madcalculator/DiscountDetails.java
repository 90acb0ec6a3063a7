/*
 * An activity that shows one widget's saved items as a breakdown: each item's price, percentage
 * discount, tax on the discounted price and line total, then the overall total and overall
 * discount. onCreate reads the widget id from the launching intent, then runs loadSettings,
 * setContentLayout, applyTheme and populateDetails in that order. Settings open the per-widget
 * preferences, parse four parallel JSON arrays and build the number formats. The layout must exist
 * before the views are themed and filled. Formats, colors and text color live in static fields of
 * WidgetProvider3x3, so values written here are shared with other code that reads those fields.
 */
package com.syvovo.madcalculator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class DiscountDetails extends AppCompatActivity {

    /**
     * Screen density from applyTheme, used to turn dp values (row margin, corner radius, border
     * width) into pixels, so populateDetails depends on applyTheme having run first.
     */
    float density;
    /**
     * Per-widget preference store: its file name is the app preference name with widgetId
     * appended. Opened in loadSettings and later read by initColors for custom colors.
     */
    SharedPreferences prefs;
    int widgetId;
    private FirebaseCrashlytics crashlytics;
    /**
     * The four arrays are parallel, so index i in each describes the same item. Prices, discount
     * percents and taxes are stored as strings and parsed with Float.valueOf. The loop runs over
     * itemNames, so a shorter companion array makes getString throw JSONException.
     */
    JSONArray itemNames;
    JSONArray itemPrices;
    JSONArray discountPercents;
    JSONArray discountTaxes;

    /**
     * Adds four rows per item to llDetailsContainer and sums the results. Example: price 80,
     * discount 25, tax 10 gives a discount of 80*25/100 = 20, tax of (80-20)*10/100 = 6 and a line
     * total of 80-20+6 = 66. A JSONException at any item is reported and closes the activity, and
     * rows already added stay in place.
     */
    private void populateDetails() {
        //get screen height
         DisplayMetrics metrics = new DisplayMetrics();
         // heightPixels is the full display height in pixels and is the base for the scroll view
         // cap below.
         getWindowManager().getDefaultDisplay().getMetrics(metrics);
         final int screenHeight = metrics.heightPixels;

        //Set scrollview height
        final ScrollView scrollView = findViewById(R.id.scrollView1);
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        // The listener is never removed, so the cap is checked again on every layout pass. It only
        // changes the height in the layout params and compares it against the currently laid-out
        // height.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                SharedPreferences tmpPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
                // Caps the scroll view at 70 percent of the screen height without the banner and
                // 55 percent with it, leaving room for the banner; views that are shorter keep
                // their height.
                boolean banner = tmpPrefs.getBoolean("ads", true) && !tmpPrefs.getBoolean("rewardAds", false);
                // Example with screenHeight 2000: the cap is 1400 px without the banner and 1100
                // px with it. So a 1200 px scroll view is left alone without the banner but cut to
                // 1100 px with it.
                if (scrollView.getHeight() > (screenHeight * 0.70) && !banner ) {
                    ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                    params.height = (int)Math.round(screenHeight * 0.70);
                } else if (scrollView.getHeight() > (screenHeight * 0.55) && banner ) {
                    ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                    params.height = (int)Math.round(screenHeight * 0.55);
                }
            }

        });

        ViewGroup llDetailsContainer = findViewById(R.id.llDetailsContainer);

        // A width of 0 with weights 0.72 and 0.28 (of a weight sum of 1.0) splits each row into a
        // label cell and a value cell. The same two params objects are shared by every cell
        // created below.
        TableRow.LayoutParams layDescValue = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.72f);
        TableRow.LayoutParams layPriceValue = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.28f);

        LinearLayout.LayoutParams layTableSeparator = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // This 10 dp bottom margin goes only on each item's line-total row, which separates one
        // item's block from the next.
        layTableSeparator.setMargins(0, 0, 0, Math.round(10 * density));

        // These running sums are written to tvBudgetValue1 and tvDiscValue1 only after every item
        // has been processed.
        float total = 0;
        float totalDiscount = 0;

        try {
            for (int i = 0; i < itemNames.length(); i++) {

                //Price Row
                LinearLayout llTempPriceRow = new LinearLayout(this);
                llTempPriceRow.setOrientation(LinearLayout.HORIZONTAL);
                llTempPriceRow.setWeightSum(1.0f);
                llDetailsContainer.addView(llTempPriceRow);

                TextView tvTempDesc = new TextView(this);
                tvTempDesc.setLayoutParams(layDescValue);
                tvTempDesc.setGravity(Gravity.RIGHT);
                tvTempDesc.setSingleLine(true);
                // Ellipsizing at the start keeps the trailing "price" label visible when a long
                // item name has to be cut.
                tvTempDesc.setEllipsize(TextUtils.TruncateAt.START);
                String descValue = itemNames.getString(i);
                // An item still carrying the default name is shown with a blank name. The blanked
                // value is also reused for the item's total-row label.
                if (getResources().getString(R.string.defaultItemName).equals(descValue)) {
                    descValue = "";
                }
                tvTempDesc.setText(descValue + " " + getResources().getString(R.string.price));
                tvTempDesc.setTextColor(WidgetProvider3x3.textColor);

                llTempPriceRow.addView(tvTempDesc);

                TextView tvTempPrice = new TextView(this);
                tvTempPrice.setLayoutParams(layPriceValue);
                tvTempPrice.setGravity(Gravity.RIGHT);
                tvTempPrice.setSingleLine(true);
                tvTempPrice.setEllipsize(TextUtils.TruncateAt.END);
                // The stored price string is parsed to float and shown through the shared money
                // format, which uses two decimals.
                tvTempPrice.setText(WidgetProvider3x3.moneyFormat.format(Float.valueOf(itemPrices.getString(i))));
                tvTempPrice.setTextColor(WidgetProvider3x3.textColor);

                llTempPriceRow.addView(tvTempPrice);

                //Discount Row
                LinearLayout llTempDiscountRow = new LinearLayout(this);
                llTempPriceRow.setOrientation(LinearLayout.HORIZONTAL);
                llTempPriceRow.setWeightSum(1.0f);
                llDetailsContainer.addView(llTempDiscountRow);

                TextView tvTempDiscountPrecent = new TextView(this);
                tvTempDiscountPrecent.setLayoutParams(layDescValue);
                tvTempDiscountPrecent.setGravity(Gravity.RIGHT);
                tvTempDiscountPrecent.setSingleLine(true);
                // The percent uses percentFormat (zero to two decimals) followed by the
                // relativePercent label. Unlike the other cells, this one sets no ellipsize.
                tvTempDiscountPrecent.setText(WidgetProvider3x3.percentFormat.format(Float.valueOf(discountPercents.getString(i))) + getResources().getString(R.string.relativePercent));
                tvTempDiscountPrecent.setTextColor(WidgetProvider3x3.textColor);
                llTempDiscountRow.addView(tvTempDiscountPrecent);

                TextView tvTempDiscount = new TextView(this);
                tvTempDiscount.setLayoutParams(layPriceValue);
                tvTempDiscount.setGravity(Gravity.RIGHT);
                tvTempDiscount.setSingleLine(true);
                tvTempDiscount.setEllipsize(TextUtils.TruncateAt.END);
                // Discount amount = price × percent / 100, for example 80 and 25 give 20. The
                // result is reused for the tax, the line total and totalDiscount.
                float discount = (Float.valueOf(itemPrices.getString(i)) * Float.valueOf(discountPercents.getString(i))) / 100;
                tvTempDiscount.setText(WidgetProvider3x3.moneyFormat.format(discount));
                tvTempDiscount.setTextColor(WidgetProvider3x3.textColor);
                llTempDiscountRow.addView(tvTempDiscount);

                //Tax Row
                LinearLayout llTempTaxRow = new LinearLayout(this);
                llTempPriceRow.setOrientation(LinearLayout.HORIZONTAL);
                llTempPriceRow.setWeightSum(1.0f);
                llDetailsContainer.addView(llTempTaxRow);

                float taxValue = 0f;

                // The tax row is added for every item but gets cells only when the tax is above
                // zero. Otherwise it stays empty and taxValue stays 0, so the line total is just
                // price minus discount.
                if (Float.valueOf(discountTaxes.getString(i)) > 0) {
                    TextView tvTempTaxPrecent = new TextView(this);
                    tvTempTaxPrecent.setLayoutParams(layDescValue);
                    tvTempTaxPrecent.setGravity(Gravity.RIGHT);
                    tvTempTaxPrecent.setSingleLine(true);
                    tvTempTaxPrecent.setText(WidgetProvider3x3.percentFormat.format(Float.valueOf(discountTaxes.getString(i))) + getResources().getString(R.string.taxPercent));
                    tvTempTaxPrecent.setTextColor(WidgetProvider3x3.textColor);
                    llTempTaxRow.addView(tvTempTaxPrecent);

                    TextView tvTempTaxValue = new TextView(this);
                    tvTempTaxValue.setLayoutParams(layPriceValue);
                    tvTempTaxValue.setGravity(Gravity.RIGHT);
                    tvTempTaxValue.setSingleLine(true);
                    tvTempTaxValue.setEllipsize(TextUtils.TruncateAt.END);
                    // Tax is charged on the discounted price, not the original one: (80 - 20) × 10
                    // / 100 = 6.
                    taxValue = (Float.valueOf(itemPrices.getString(i)) - discount) * Float.valueOf(discountTaxes.getString(i)) / 100;
                    tvTempTaxValue.setText(WidgetProvider3x3.moneyFormat.format(taxValue));
                    tvTempTaxValue.setTextColor(WidgetProvider3x3.textColor);
                    llTempTaxRow.addView(tvTempTaxValue);
                }


                //Line Total
                LinearLayout llTempTotalRow = new LinearLayout(this);
                llTempTotalRow.setLayoutParams(layTableSeparator);
                llTempTotalRow.setOrientation(LinearLayout.HORIZONTAL);
                llTempTotalRow.setWeightSum(1.0f);
                llDetailsContainer.addView(llTempTotalRow);

                TextView tvTempDescTotal = new TextView(this);
                tvTempDescTotal.setLayoutParams(layDescValue);
                tvTempDescTotal.setGravity(Gravity.RIGHT);
                tvTempDescTotal.setSingleLine(true);
                tvTempDescTotal.setEllipsize(TextUtils.TruncateAt.START);
                tvTempDescTotal.setText(descValue + " " + getResources().getString(R.string.total));
                tvTempDescTotal.setTextColor(WidgetProvider3x3.textColor);

                llTempTotalRow.addView(tvTempDescTotal);

                TextView tvTempFinalPrice = new TextView(this);
                tvTempFinalPrice.setLayoutParams(layPriceValue);
                tvTempFinalPrice.setGravity(Gravity.RIGHT);
                tvTempFinalPrice.setSingleLine(true);
                tvTempFinalPrice.setEllipsize(TextUtils.TruncateAt.END);

                // Line total = price - discount + tax. The same expression is added to the running
                // total below, so both agree.
                tvTempFinalPrice.setText(WidgetProvider3x3.moneyFormat.format(Float.valueOf(itemPrices.getString(i)) - discount + taxValue));
                tvTempFinalPrice.setTextColor(WidgetProvider3x3.textColor);
                llTempTotalRow.addView(tvTempFinalPrice);

                total = total + Float.valueOf(itemPrices.getString(i)) - discount + taxValue;
                totalDiscount += discount;
            }

            // Reached only when no item threw, so the overall total and discount are never shown
            // for partial data.
            TextView totalBudget = findViewById(R.id.tvBudgetValue1);
            totalBudget.setText(WidgetProvider3x3.moneyFormat.format(total));
            totalBudget.setTextColor(WidgetProvider3x3.textColor);

            TextView totalDisc = findViewById(R.id.tvDiscValue1);
            totalDisc.setText(WidgetProvider3x3.moneyFormat.format(totalDiscount));
            totalDisc.setTextColor(WidgetProvider3x3.textColor);
        } catch (JSONException ex) {

            // crashlytics is set in onCreate before this runs. The inner catch keeps a reporting
            // failure from escaping, and finish then closes the activity either way.
            if (crashlytics != null) {
                try {
                    crashlytics.recordException(ex);
                } catch (Exception ignored) {
                }
            }
            finish();
        }
    }

    /**
     * Derives the three gradient stops, the border color and the text color into WidgetProvider3x3
     * statics, always using slot 2 of the default arrays and keys ending in "2". Custom values
     * from the per-widget prefs are used only when the app-wide "fullColors" or "rewardColors"
     * flag is set. Otherwise it uses the default background at full opacity and a white border at
     * 50 percent transparency.
     */
    private void initColors() {

        int[] defBgndColors = WidgetProvider3x3.defaultBgndColors;
        int bgndColor = defBgndColors[2];
        SharedPreferences appPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
        int intBgndTransVal = 100;
        int borderColor = Color.WHITE;
        int intBorderTransVal = 50;

        if (appPrefs.getBoolean("fullColors", false) || appPrefs.getBoolean("rewardColors", false)) {
            bgndColor = prefs.getInt("bgndColor" + Integer.toString(2), defBgndColors[2]);
            // The stored value is a transparency percent, so it is turned into an opacity percent;
            // a missing key gives 0 transparency, which is 100 opacity.
            intBgndTransVal = 100 - prefs.getInt("bgndTrans" + Integer.toString(2), 0);
            borderColor = prefs.getInt("borderColor" + Integer.toString(2), Color.WHITE);
            // In the custom branch a missing key means 80 percent border transparency, whereas the
            // default branch above uses 50.
            intBorderTransVal = prefs.getInt("borderTrans" + Integer.toString(2), 80);
        }

        // Opacity percent scaled to a 0-255 alpha: 100 gives 255, and 50 gives 127.5, which rounds
        // to 128.
        double opacity = intBgndTransVal * 2.55;
        int alpha = (int) Math.round(opacity);

        //FOR GRADIENT
        int bottom, top, middle;
        float original;
        int bgndAlpha = Color.alpha(bgndColor);

        //Convert the color to hsv
        float[] hsv = new float[3];
        Color.colorToHSV(bgndColor, hsv);

        //Keep the original brightness
        original=hsv[2];

        //Perceived brightness
        int[] rgb = {Color.red(bgndColor), Color.green(bgndColor), Color.blue(bgndColor)};
        // Weighted perceived brightness on a 0-255 scale; the weights sum to 1.0, so white gives
        // 255 and pure blue gives sqrt(255² × 0.068) ≈ 66. At 38 or above the gradient darkens the
        // bottom by 0.1 and lightens the top by 0.05. Below 38 the shifts are smaller: 0.02 down
        // and 0.04 up.
        int lum = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1] * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        // display dark color if bright color is detected
        if (lum >= 38) {
            //Change the brightness and convert back to a color value
            hsv[2] = (float) (hsv[2] - .1);
            bottom=Color.HSVToColor(bgndAlpha, hsv);

            //Change the brightness and convert back to a color value
            hsv[2]=original;
            // Brightness is reset to the original before the second shift, so the top stop is
            // offset from the base color rather than from the already-darkened bottom value.
            hsv[2]=(float) (hsv[2] + .05);
            top=Color.HSVToColor(bgndAlpha, hsv);
        } else {
            //Change the brightness and convert back to a color value
            hsv[2] = (float) (hsv[2] -.02);
            bottom=Color.HSVToColor(bgndAlpha, hsv);

            //Change the brightness and convert back to a color value
            hsv[2]=original;
            hsv[2]=(float) (hsv[2] +.04);
            top=Color.HSVToColor(bgndAlpha, hsv);
        }

        middle=bgndColor;
        // Each stop keeps only its RGB bits (mask 0x00FFFFFF) and takes the alpha from the
        // transparency setting in the top byte. The alpha read from bgndColor only feeds
        // HSVToColor and is discarded here. The stops are ordered top, middle, bottom.
        WidgetProvider3x3.gradientColors = new int[] { (top & 0x00FFFFFF) | (alpha << 24), (middle & 0x00FFFFFF) | (alpha << 24), (bottom & 0x00FFFFFF) | (alpha << 24) };

        // Border alpha comes from the transparency percent: 50 gives 127.5, which rounds to 128,
        // and 80 gives 51.
        double opacity2 = (100 - intBorderTransVal) * 2.55;
        int alpha2 = (int) Math.round(opacity2);
        WidgetProvider3x3.borderColor = (borderColor & 0x00FFFFFF) | (alpha2 << 24);

        if (getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE).getBoolean("fullColors", false) ||
                getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE).getBoolean("rewardColors", false)) {
            // Text color follows the same fullColors/rewardColors condition as the other custom
            // colors and falls back to slot 2 of the default text colors.
            WidgetProvider3x3.textColor = prefs.getInt("textColor" + Integer.toString(2), WidgetProvider3x3.defaultTextColors[2]);
        } else {
            WidgetProvider3x3.textColor = WidgetProvider3x3.defaultTextColors[2];
        }
    }

    /**
     * Must run before initColors, because it is the only place prefs is assigned. With "locale" on
     * (the default), both formats follow the device locale: money always shows two decimals and
     * percents show up to two. With it off, the fixed patterns apply, so 1234.5 becomes "1234.50"
     * and 12.5 stays "12.5".
     */
    private void loadSettings() {
        prefs = getSharedPreferences("com.syvovo.madcalculator.preferences" + Integer.toString(widgetId), Context.MODE_PRIVATE);
        boolean useLocale = prefs.getBoolean("locale", true);

        if (useLocale) {
            WidgetProvider3x3.moneyFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            WidgetProvider3x3.percentFormat = NumberFormat.getNumberInstance(Locale.getDefault());

            WidgetProvider3x3.moneyFormat.setMaximumFractionDigits(2);
            WidgetProvider3x3.moneyFormat.setMinimumFractionDigits(2);

            WidgetProvider3x3.percentFormat.setMaximumFractionDigits(2);
            WidgetProvider3x3.percentFormat.setMinimumFractionDigits(0);
        } else {
            WidgetProvider3x3.moneyFormat = new DecimalFormat("0.00");
            WidgetProvider3x3.percentFormat = new DecimalFormat("0.##");
        }

        if (prefs.getBoolean("hapticFeedback", false)) {
            // Haptic feedback fires once when the details open, only if it is enabled for this
            // widget; a missing strength defaults to 0.
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }

        // Each missing key parses as an empty array. An empty name list shows a toast and closes,
        // and malformed JSON is reported before closing.
        try {
            //Array with all item names
            itemNames = new JSONArray(prefs.getString("itemNames", "[]"));
            //Array with all item prices
            itemPrices = new JSONArray(prefs.getString("itemPrices", "[]"));
            //Array with all item discount percents
            discountPercents = new JSONArray(prefs.getString("discPercents", "[]"));
            //Array with all item discount taxes
            discountTaxes = new JSONArray(prefs.getString("discTaxes", "[]"));

            if (itemNames.length() == 0) {
                Toast.makeText(getBaseContext(),"No details to display", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch (Exception ex) {
            if (crashlytics != null) {
                try {
                    crashlytics.recordException(ex);
                } catch (Exception ignored) {
                }
            }
            finish();
        }
    }

    /**
     * The banner layout is used when "ads" is on (its default) and "rewardAds" is off;
     * onGlobalLayout repeats this test to choose the height cap. The shared ads helper is
     * initialized only if none exists yet. The ad is requested only when adView1 is found in the
     * chosen layout.
     */
    private void setContentLayout() {
        SharedPreferences appPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
        if (appPrefs.getBoolean("ads", true) && !appPrefs.getBoolean("rewardAds", false)) {
            setContentView(R.layout.activity_discount_details_ads);

            if (WidgetProvider3x3.adsHelper == null) {
                WidgetProvider3x3.initAds(this);
            }

            AdView adView = findViewById(R.id.adView1);
            if (adView != null) {
                adView.loadAd(new AdRequest.Builder().build());
                adView.setVisibility(View.VISIBLE);
            }
        } else {
            setContentView(R.layout.activity_discount_details);
        }

    }

    /**
     * Sets density and then themes the container, labels and dividers. gradientColors is cached
     * statically, so initColors runs only while it is null and later openings reuse the colors
     * computed earlier. separator3 is null-checked because findViewById may not find it in the
     * chosen layout.
     */
    private void applyTheme() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;

        if (WidgetProvider3x3.gradientColors == null) {
            initColors();
        }

        // With LEFT_RIGHT orientation the first stop (top) sits at the left edge and the last
        // (bottom) at the right edge.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, WidgetProvider3x3.gradientColors);

        //set gradient shape to rectangle
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        //set gradient corner radius
        gradientDrawable.setCornerRadius(3.0f * density);

        //Set border width and color
        gradientDrawable.setStroke(Math.round(1.0f * density), WidgetProvider3x3.borderColor);

        //Apply background layout
        ViewGroup containerLayout = findViewById(R.id.containerLayout);
        //noinspection deprecation
        containerLayout.setBackgroundDrawable(gradientDrawable);

        //Set text color of labels
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setTextColor(WidgetProvider3x3.textColor);


        TextView tvTotal2 = findViewById(R.id.tvBudget2);
        tvTotal2.setTextColor(WidgetProvider3x3.textColor);

        TextView tvTotal1 = findViewById(R.id.tvDisc2);
        tvTotal1.setTextColor(WidgetProvider3x3.textColor);

        //Set divider colors
        View separator1 = findViewById(R.id.separator1);
        separator1.setBackgroundColor(WidgetProvider3x3.borderColor);
        View separator2 = findViewById(R.id.separator2);
        separator2.setBackgroundColor(WidgetProvider3x3.borderColor);

        View separator3 = findViewById(R.id.separator3);
        if (separator3 != null) {
            separator3.setBackgroundColor(WidgetProvider3x3.borderColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, and setContentView happens
        // later in setContentLayout, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ////////// Dim everything behind
        WindowManager.LayoutParams params;
        params = getWindow().getAttributes();
        // dimAmount runs from 0 to 1, so 0.9 darkens whatever lies behind this window strongly.
        params.dimAmount = 0.9f;
        getWindow().setAttributes(params);

        //Get the widget id
        Intent clickedIntent = getIntent();
        // -1 stands for an absent extra and is checked on the next lines.
        widgetId = clickedIntent.getIntExtra("widgetId", -1);

        // If they gave us an intent without the widget id, just bail.
        if (widgetId == -1) {
            finish();
        }

        if (crashlytics == null) {
            crashlytics = FirebaseCrashlytics.getInstance();
        }

        // The order matters: settings supply prefs and formats, the layout supplies views, and the
        // theme supplies density and text color before the rows are built.
        loadSettings();
        setContentLayout();
        applyTheme();
        populateDetails();
    }

    /**
     * Called when user clicks cancel button
     */
    public void onClickCancel(View view) {
        // Closes only this activity and saves nothing.
        finish();
    }
}
