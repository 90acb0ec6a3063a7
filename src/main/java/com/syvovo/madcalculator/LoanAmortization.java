/*
 * List screen that shows an amortisation table prepared elsewhere, reading the payment, row data
 * and row colours from static fields of WidgetProvider3x3. onCreate checks for a widget id and a
 * nonzero payment, sets the number formats and picks an ad or ad-free layout. It then sizes and
 * colours the frame before binding numbered rows to the list. Colours use theme slot 3 and are
 * computed into WidgetProvider3x3's static gradient, border and text fields. Later runs reuse
 * those values while gradientColors stays non-null.
 */
package com.syvovo.madcalculator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class LoanAmortization extends ListActivity {


    /**
     * Set by applyViewSizes and passed to the list adapter, so it must be computed before the
     * adapter is created.
     */
    private float textSize;
    private float density;
    /**
     * Per-widget preferences, opened in onCreate before applyViewSizes, which reaches them through
     * applyColors.
     */
    private SharedPreferences prefs;
    private int widgetId;

    /**
     * Uses the same shading scheme as the invite screen, but fixed to theme slot 3 with a
     * brightness threshold of 38. The results go into shared static fields instead of being
     * returned.
     */
    private void applyColors()
    {
        int colorAlpha;
        int darkShade;
        int lightShade;
        int brightness;
        float[] hsv = new float[3];
        int alpha;
        int color;
        int opacity;
        int trans;

        int bgndColor = WidgetProvider3x3.defaultBgndColors[3];

        SharedPreferences prefsAll = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);

        // Without unlocked colours, the background is the default slot-3 colour at full opacity
        // and the border is white at a fixed transparency of 50.
        if (prefsAll.getBoolean("fullColors",false) || prefsAll.getBoolean("rewardColors",false))
        {
            bgndColor = prefs.getInt("bgndColor"+Integer.toString(3),WidgetProvider3x3.defaultBgndColors[3]);
            opacity = prefs.getInt("bgndTrans"+Integer.toString(3),0);
            opacity= 100-opacity;
            alpha = (int) Math.round(opacity*2.55);
            color = prefs.getInt("borderColor"+Integer.toString(3), Color.WHITE);
            trans = prefs.getInt("borderTrans"+Integer.toString(3), 80);
        }
        else
        {
            trans=50;
            color = Color.WHITE;
            opacity = 100;
            alpha = (int) Math.round(opacity*2.55);
        }

        // colorAlpha gives the shades their alpha, but that alpha is masked off when the gradient
        // alpha is applied below.
        colorAlpha = Color.alpha(bgndColor);
        Color.colorToHSV(bgndColor, hsv);

        int[] colors = new int[3];

        colors[0] = Color.red(bgndColor);
        colors[1] = Color.green(bgndColor);
        colors[2] = Color.blue(bgndColor);

        brightness = (int) Math.sqrt(colors[0]*colors[0]*.241 + colors[1]*colors[1]*.691+ colors[2]*colors[2]*.068);

        float savedValue = hsv[2];
        // Brightness of 38 or more shifts the HSV value by −0.1 and +0.05; darker colours shift by
        // −0.02 and +0.04.
        if (brightness>=38)
        {
            hsv[2] -= 0.1;
            darkShade = Color.HSVToColor(colorAlpha, hsv);
            hsv[2] = savedValue;
            hsv[2] += 0.05;
            lightShade = Color.HSVToColor(colorAlpha, hsv);
        }
        else
        {
            hsv[2] -= 0.02;
            darkShade = Color.HSVToColor(colorAlpha, hsv);
            hsv[2] = savedValue;
            hsv[2] += 0.04;
            lightShade = Color.HSVToColor(colorAlpha, hsv);
        }

        int[] gradientColors = new int[3];
        gradientColors[0] = alpha << 24;
        gradientColors[0] = gradientColors[0] | ((lightShade) & 0x00FFFFFF);
        gradientColors[1] = alpha << 24;
        gradientColors[1] = gradientColors[1] | ((bgndColor) & 0x00FFFFFF);
        gradientColors[2] = alpha << 24;
        gradientColors[2] = gradientColors[2] | ((darkShade) & 0x00FFFFFF);

        // With the default border transparency of 80 this gives 100 − 80 = 20 and round(20 × 2.55)
        // = 51, a mostly transparent border.
        alpha = 100 - trans;
        alpha = (int) Math.round(alpha*2.55);
        alpha = alpha << 24;
        int borderColor = (alpha | (color & 0x00FFFFFF));

        // Published as statics so applyViewSizes and other readers of WidgetProvider3x3 share
        // them.
        WidgetProvider3x3.gradientColors = gradientColors;
        WidgetProvider3x3.borderColorValue = borderColor;

        // This local prefs is the global file and hides the field, so the per-widget text colour
        // is read through this.prefs.
        SharedPreferences prefs = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
        if (prefs.getBoolean("fullColors",false) || prefs.getBoolean("rewardColors", false)) {
            WidgetProvider3x3.textColorValue = this.prefs.getInt("textColor" + Integer.toString(3), WidgetProvider3x3.defaultTextColors[3]);
        }
        else
            WidgetProvider3x3.textColorValue = WidgetProvider3x3.defaultTextColors[3];
    }

    private void applyLayoutResource() {
        SharedPreferences prefsAll = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
        // The ad layout is used only when ads are on and no ad-free reward is active; the ads
        // helper is initialised only if it is still null.
        if (prefsAll.getBoolean("ads", true) && !prefsAll.getBoolean("rewardAds",false)) {
            setContentView(R.layout.activity_comp2_ads);
            if (WidgetProvider3x3.adsHelper == null)
                WidgetProvider3x3.initAds(this);

            AdView mAdView = findViewById(R.id.AdView1);
            // The AdView lookup may return null, in which case no ad is loaded.
            if (mAdView!= null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                mAdView.setVisibility(View.VISIBLE);
            }
        }
        else
            setContentView(R.layout.activity_comp2);
    }

    private void applyViewSizes()
    {
        // Colours are computed only when the static gradient is still null, so values set by an
        // earlier run are reused.
        density = getResources().getDisplayMetrics().density;

        // init gradient colors
        if (WidgetProvider3x3.gradientColors == null)
            applyColors();

        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(outMetrics);

        // Screen width in dp picks the frame width and text size: up to 420dp takes 95% of the
        // screen, wider screens a fixed 500dp. For example, 720px at density 2 is 360dp, giving
        // 684px and text size 13.
        int dpWidth = Math.round(outMetrics.widthPixels / density);

        int width;
        if (dpWidth<=320) {
            width = (int) (dpWidth * density * 95 / 100);
            textSize=11;
        }
        else if (dpWidth<=420) {
            width = (int) (dpWidth * density * 95 / 100);
            textSize=13;
        }
        else {
            width = (int) (500 * density);
            textSize=15;
        }

        LinearLayout ll = findViewById(R.id.LL_surround);
        FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(llParams);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, WidgetProvider3x3.gradientColors);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(3 * density);
        gradientDrawable.setStroke(Math.round(1 * density), WidgetProvider3x3.borderColorValue);

        // All eight corner radii are 3dp, matching the gradient's corner radius.
        RoundRectShape shadowShape = new RoundRectShape(new float[]{3 * density, 3 * density, 3 * density, 3 * density, 3* density, 3* density, 3 * density, 3 * density}, null, null);
        ShapeDrawable shadowDrawable = new ShapeDrawable(shadowShape);
        // A translucent black fill for the shadow layer.
        shadowDrawable.getPaint().setColor(0x60000000);
        Drawable[] layers = new Drawable[2];
        layers[0] = shadowDrawable;
        layers[1] = gradientDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // The shadow is inset 1dp from the top and left and the gradient 3dp from the right and
        // 4dp from the bottom, so the shadow shows along the right and bottom edges.
        layerDrawable.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
        layerDrawable.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));
        ll.setBackgroundDrawable(layerDrawable);

        View divider = findViewById(R.id.view1);
        divider.setBackgroundColor(WidgetProvider3x3.borderColorValue);

        divider = findViewById(R.id.view2);
        divider.setBackgroundColor(WidgetProvider3x3.borderColorValue);

        divider = findViewById(R.id.view4);
        // Unlike the other two dividers, view4 is null-checked, so a layout without it still
        // works.
        if (divider != null) {
            divider.setBackgroundColor(WidgetProvider3x3.borderColorValue);
        }

        // TextView1 keeps its layout text size; only the other texts take the computed size.
        TextView tv = findViewById(R.id.TextView1);
        tv.setTextColor(WidgetProvider3x3.textColorValue);

        tv = findViewById(R.id.TextView2);
        tv.setTextSize(textSize);
        tv.setTextColor(WidgetProvider3x3.textColorValue);

        tv = findViewById(R.id.TextView3);
        tv.setTextSize(textSize);
        tv.setTextColor(WidgetProvider3x3.textColorValue);

        tv = findViewById(R.id.TextView4);
        tv.setTextSize(textSize);
        tv.setTextColor(WidgetProvider3x3.textColorValue);

        tv = findViewById(R.id.TextView5);
        tv.setTextSize(textSize);
        tv.setTextColor(WidgetProvider3x3.textColorValue);

        tv = findViewById(R.id.TextView6);
        tv.setTextSize(textSize);
        tv.setTextColor(WidgetProvider3x3.textColorValue);
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // A heavier dim of 0.9 behind the table.
        windowParams.dimAmount = 0.9f;
        getWindow().setAttributes(windowParams);

        Intent intent = getIntent();
        widgetId = intent.getIntExtra("widgetId",-1);

        // -1 means no widget id was passed in.
        if (widgetId==-1)
            finish();

        // A zero payment means no schedule has been worked out; the activity closes with a message.
        if (WidgetProvider3x3.schedulePayment==0)
        {
            Toast.makeText(getBaseContext(), R.string.conversion_no_table, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Per-widget file; applyColors reads custom colours from it.
        prefs = getSharedPreferences("com.syvovo.madcalculator.preferences"+Integer.toString(widgetId), Context.MODE_PRIVATE);

        // When "locale" is on (the default), the formats are locale-aware with grouping.
        // numberFormat always shows two decimals and shortFormat up to two, so in an English
        // locale 1234.5 prints as 1,234.50 and 1,234.5.
        if (prefs.getBoolean("locale",true)) {
            WidgetProvider3x3.numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            WidgetProvider3x3.shortFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            WidgetProvider3x3.numberFormat.setMaximumFractionDigits(2);
            WidgetProvider3x3.numberFormat.setMinimumFractionDigits(2);
            WidgetProvider3x3.shortFormat.setMaximumFractionDigits(2);
            WidgetProvider3x3.shortFormat.setMinimumFractionDigits(0);
        }
        else {
            // Otherwise fixed patterns without grouping are used, so 1234.5 prints as 1234.50 and
            // 1234.5.
            WidgetProvider3x3.numberFormat = new DecimalFormat("0.00");
            WidgetProvider3x3.shortFormat = new DecimalFormat("0.##");
        }

        // The layout must be set before applyViewSizes looks up its views, and textSize must be
        // set before the adapter below is built.
        applyLayoutResource();
        applyViewSizes();

        // list rows are numbered from 1
        String[] values = new String[WidgetProvider3x3.dataRows.length-1];
        // Labels run from 1 to dataRows.length − 1; 13 data rows give the labels "1" to "12".
        for (int i=0;i<WidgetProvider3x3.dataRows.length-1;++i)
        {
            values[i] = Integer.toString(i+1);
        }

        // The adapter gets the labels together with the computed text size, the shared text colour
        // and the row colours.
        ConversionAdapter adapter = new ConversionAdapter(this, values, textSize, WidgetProvider3x3.textColorValue, WidgetProvider3x3.rowColors);
        setListAdapter(adapter);
    }

    public void onClickCancel(View view)
    {
        finish();
    }
}
