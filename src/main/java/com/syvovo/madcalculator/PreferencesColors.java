/*
 * Lets the user edit the background color, background transparency, border color, border
 * transparency and text color for each widget and each mode. Each value is stored under a key with
 * the mode number appended, in a preferences file named after the widget id. onCreate binds views,
 * then refreshPreview loads the current mode's stored values into fields and paints the preview,
 * and then updateColorControls uses those fields to set up the seek bars, labels and swatches.
 * That order matters because the controls read what the preview loaded. Every edit is committed at
 * once and then the same loaders run again, and editing outside mode 0 depends on unlock flags in
 * the main preferences file.
 */
package com.syvovo.madcalculator;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Hosts the color editor screen, whose window is sized to match its parent and dims whatever lies
 * behind it.
 */
public class PreferencesColors extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Chooses the per-widget preferences file; stays 0 when the launching intent has no extras,
     * and becomes -1 when extras exist without the key.
     */
    private int widgetId;
    private SharedPreferences prefs;
    /**
     * One editor for the activity's whole life; every write path commits through it right away, so
     * nothing is pending when the screen closes.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Values loaded for currentMode by refreshPreview and updateColorControls; borderColorArgb is
     * borderColor's RGB with an alpha derived from borderTrans.
     */
    private int bgndColor, borderColor, borderColorArgb, textColor;
    /**
     * Three ARGB stops from computeGradient, shared by the preview background and the message
     * dialog background so both look the same.
     */
    private int[] gradientColors;
    /**
     * Mode whose colors are shown and edited, kept in 0..5; it is the suffix of every per-mode
     * preference key and the index into the default color arrays.
     */
    private int currentMode;
    /**
     * Transparency percentages 0..100 as set by the seek bars; 0 means fully opaque and 100 fully
     * transparent.
     */
    private int bgndTrans, borderTrans;
    private float density;
    private Paint borderPaint;
    private GradientDrawable bgndGradient;
    private LinearLayout colorsPanel;
    /**
     * Views that show the border color as a plain fill; two of them are the views with ids hr and
     * hr2.
     */
    private View borderPreview1, borderPreview2, borderPreview3, borderPreview4, borderPreview5, borderPreview6;
    private View bgndSwatch, borderSwatch, textSwatch;
    private SeekBar bgndTransSeekBar, borderTransSeekBar;
    private TextView bgndTransValue, borderTransValue;
    private TextView modeName, bgndLabel, borderLabel, textLabel, textHeader, textValue, sampleText;
    private Button copyBgndButton, copyBorderButton, copyTxtButton;
    /**
     * Created on the first unlocked call and then reused on every mode change, so they write to
     * whatever currentMode is when a touch ends.
     */
    private SeekBar.OnSeekBarChangeListener bgndTransListener, borderTransListener;

    /**
     * Opens a themed dialog for one of four buttonType values: the three copy types use the copy
     * layout and "buy" uses the purchase layout, and dialogView is set only for those. Buttons are
     * looked up by id and wired only if the chosen layout contains them, which is why each one is
     * null checked.
     */
    private void showMessageDialog(String message, String buttonType) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = null;
        AlertDialog.Builder dialogBuilder = null;

        if (buttonType.equals("copyBgnd") || buttonType.equals("copyBorder") || buttonType.equals("copyTxt")) {
            dialogView = inflater.inflate(R.layout.dialog_copyto, null);
        } else if (buttonType.equals("buy")) {
            dialogView = inflater.inflate(R.layout.dialog_buy, null);
        }

        // The dialog style comes from the flag of WidgetProvider3x3.themeIndex, not from
        // currentMode.
        if (prefs.getBoolean("bgndIsDark" + Integer.toString(WidgetProvider3x3.themeIndex), true)) {
            dialogBuilder = new AlertDialog.Builder(this, R.style.dialog);
        } else {
            dialogBuilder = new AlertDialog.Builder(this, R.style.dialog2);
        }

        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // The dim amount is applied through the window of the dialog that is already showing.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(layoutParams);

        LinearLayout dialogLayout = dialogView.findViewById(R.id.dialogLayout);
        // A local gradient built from the fields the preview last loaded, so the dialog shares the
        // preview's colors, corner radius and border.
        GradientDrawable bgndGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        bgndGradient.setShape(GradientDrawable.RECTANGLE);
        bgndGradient.setCornerRadius(3 * density);
        bgndGradient.setStroke(Math.round(1 * density), borderColorArgb);

        dialogLayout.setBackgroundDrawable(bgndGradient);
        View hr = dialogView.findViewById(R.id.hr);
        hr.setBackgroundColor(borderColorArgb);
        View hr2 = dialogView.findViewById(R.id.hr2);
        if (hr2 != null) {
            hr2.setBackgroundColor(borderColorArgb);
        }
        final TextView dialogTxt = dialogView.findViewById(R.id.dialogTxt);
        dialogTxt.setTextColor(textColor);
        dialogTxt.setText(message);

        TextView confirmButton = dialogView.findViewById(R.id.confirmButton);
        if (confirmButton != null) {
            confirmButton.setTextColor(textColor);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Copy actions read the current mode's values back from preferences, with the
                    // same defaults refreshPreview uses, rather than from the fields. They then
                    // write those values into all six mode slots 0..5, the source mode included.
                    if (buttonType.equals("copyBgnd")) {

                        int copiedBgndColor = prefs.getInt("bgndColor" + Integer.toString(currentMode), WidgetProvider3x3.defaultBgndColors[currentMode]);
                        int copiedBgndTrans = prefs.getInt("bgndTrans" + Integer.toString(currentMode), 0);
                        // The dark flag travels with the background color, so every mode keeps a
                        // dialog style that matches its background.
                        boolean copiedBgndIsDark = prefs.getBoolean("bgndIsDark" + Integer.toString(currentMode), true);

                        for (int b = 0; b < 6; b++) {
                            prefsEditor.putInt("bgndColor" + Integer.toString(b), copiedBgndColor);
                            prefsEditor.putInt("bgndTrans" + Integer.toString(b), copiedBgndTrans);
                            prefsEditor.putBoolean("bgndIsDark" + Integer.toString(b), copiedBgndIsDark);
                        }
                    } else if (buttonType.equals("copyBorder")) {

                        int copiedBorderColor = prefs.getInt("borderColor" + Integer.toString(currentMode), 0xFFFFFFFF);
                        int copiedBorderTrans = prefs.getInt("borderTrans" + Integer.toString(currentMode), 80);

                        for (int b = 0; b < 6; b++) {
                            prefsEditor.putInt("borderColor" + Integer.toString(b), copiedBorderColor);
                            prefsEditor.putInt("borderTrans" + Integer.toString(b), copiedBorderTrans);
                        }
                    } else if (buttonType.equals("copyTxt")) {

                        int copiedTextColor = prefs.getInt("textColor" + Integer.toString(currentMode), WidgetProvider3x3.defaultTextColors[currentMode]);

                        for (int t = 0; t < 6; t++) {
                            prefsEditor.putInt("textColor" + Integer.toString(t), copiedTextColor);
                        }
                    }

                    // One commit covers all the queued puts; if no branch matched, nothing was
                    // queued and the commit changes nothing. The current mode's own values are
                    // unchanged by a copy, so the preview needs no reload.
                    prefsEditor.commit();

                    dialog.dismiss();
                }
            });
        }

        TextView laterButton = dialogView.findViewById(R.id.laterButton);
        if (laterButton != null) {
            laterButton.setTextColor(textColor);
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        TextView cancelButton = dialogView.findViewById(R.id.cancelButton);
        if (cancelButton != null) {
            cancelButton.setTextColor(textColor);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        TextView newMcalcButton = dialogView.findViewById(R.id.newMcalcButton);
        if (newMcalcButton != null) {
            newMcalcButton.setTextColor(textColor);
            newMcalcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        TextView nextButton = dialogView.findViewById(R.id.nextButton);
        if (nextButton != null) {
            nextButton.setTextColor(textColor);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ends the whole activity with RESULT_OK, not just the dialog.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * Shows a banner ad only when ads are on and the reward flag is off; in every other case the
     * ad view is left as the layout defines it. It is also called after each mode change, so each
     * change issues a new ad request.
     */
    private void loadAds() {

        SharedPreferences mainPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE);
        boolean ads = mainPrefs.getBoolean("ads", true);
        boolean rewardAds = mainPrefs.getBoolean("rewardAds", false);

        if (ads && !rewardAds) {

            final AdView adView = findViewById(R.id.colorsAdView);
            if (adView != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reloads the current mode's background and border values from preferences into the fields,
     * rebuilds the gradient and border colors, and repaints the preview and border views. It must
     * run before updateColorControls, which reads bgndColor, bgndTrans, borderColor and
     * borderTrans from these fields.
     */
    private void refreshPreview() {
        // The dim flag and amount are applied again on every refresh.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);

        bgndColor = prefs.getInt("bgndColor" + Integer.toString(currentMode), WidgetProvider3x3.defaultBgndColors[currentMode]);
        bgndTrans = prefs.getInt("bgndTrans" + Integer.toString(currentMode), 0);

        // Turns the transparency percent into an alpha byte: with bgndTrans 20, (100 - 20) * 2.55
        // rounds to 204; 0 gives 255 and 100 gives 0.
        gradientColors = computeGradient((int) Math.round((100 - bgndTrans) * 2.55));

        borderColor = prefs.getInt("borderColor" + Integer.toString(currentMode), 0xFFFFFFFF);

        borderTrans = prefs.getInt("borderTrans" + Integer.toString(currentMode), 80);

        // The same mapping is used for the border, and the stored color's own alpha is dropped:
        // with the default borderTrans 80, the alpha is round(20 * 2.55) = 51 over the stored RGB.
        borderColorArgb = ((int) Math.round((100 - borderTrans) * 2.55)) << 24 | (0x00FFFFFF & borderColor);

        borderPaint.setColor(borderColorArgb);

        bgndGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        bgndGradient.setShape(GradientDrawable.RECTANGLE);
        bgndGradient.setCornerRadius(3 * density);
        bgndGradient.setStroke(Math.round(1 * density), borderColorArgb);

        // Eight values, an x and a y radius for each of the four corners, all 3 dp.
        float outerR[] = new float[8];
        outerR[0] = 3 * density;
        outerR[1] = 3 * density;
        outerR[2] = 3 * density;
        outerR[3] = 3 * density;
        outerR[4] = 3 * density;
        outerR[5] = 3 * density;
        outerR[6] = 3 * density;
        outerR[7] = 3 * density;

        RoundRectShape shadowShape = new RoundRectShape(outerR, null, null);
        ShapeDrawable shadowDrawable = new ShapeDrawable(shadowShape);
        // A translucent black fill that serves as a drop shadow behind the gradient.
        shadowDrawable.getPaint().setColor(0x60000000);

        Drawable layers[] = new Drawable[2];
        layers[0] = shadowDrawable;
        layers[1] = bgndGradient;
        LayerDrawable mcalcBgnd = new LayerDrawable(layers);
        // The shadow is inset 1 dp from the left and top, while the gradient is inset 3 dp from
        // the right and 4 dp from the bottom, so the shadow shows past the gradient's lower right
        // edges.
        mcalcBgnd.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
        mcalcBgnd.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));

        LinearLayout mcalc = findViewById(R.id.mcalc);

        mcalc.setBackgroundDrawable(mcalcBgnd);

        // These views get the border color with its derived alpha, so they reflect the
        // transparency setting.
        borderPreview1.setBackgroundColor(borderColorArgb);
        borderPreview2.setBackgroundColor(borderColorArgb);
        borderPreview3.setBackgroundColor(borderColorArgb);
        borderPreview4.setBackgroundColor(borderColorArgb);
        borderPreview5.setBackgroundColor(borderColorArgb);
        borderPreview6.setBackgroundColor(borderColorArgb);
    }

    /**
     * Builds a three-stop left-to-right gradient around bgndColor: a lighter stop, the color
     * itself, then a darker stop. All three stops get the given alpha, and the color's own alpha is
     * dropped.
     */
    private int[] computeGradient(int alpha) {

        int lightShade = 0;
        int darkShade = 0;
        int colorAlpha = Color.alpha(bgndColor);
        float[] hsv = new float[3];
        Color.colorToHSV(bgndColor, hsv);
        int[] rgb = new int[3];
        rgb[0] = Color.red(bgndColor);
        rgb[1] = Color.green(bgndColor);
        rgb[2] = Color.blue(bgndColor);
        // perceived brightness of the background color
        int percLum = (int) Math.sqrt(0.241 * (rgb[0] * rgb[0]) + 0.691 * (rgb[1] * rgb[1]) + 0.068 * (rgb[2] * rgb[2]));
        // Saved so that the light shade starts from the original value, not from the value already
        // darkened.
        float savedValue = hsv[2];

        // Brightness runs 0..255 because the weights add up to 1, so pure white gives 255. Colors
        // at 35 or above get a wider spread (value -0.10 for dark, +0.05 for light), and darker
        // colors get a narrow one (-0.02, +0.04).
        if (percLum >= 35) {
            hsv[2] = (float) (hsv[2] - 0.10);
            darkShade = Color.HSVToColor(colorAlpha, hsv);
            hsv[2] = savedValue;
            hsv[2] = (float) (hsv[2] + 0.05);
            lightShade = Color.HSVToColor(colorAlpha, hsv);
        } else {
            hsv[2] = (float) (hsv[2] - 0.02);
            darkShade = Color.HSVToColor(colorAlpha, hsv);
            hsv[2] = savedValue;
            hsv[2] = (float) (hsv[2] + 0.04);
            lightShade = Color.HSVToColor(colorAlpha, hsv);
        }

        int[] gradColor = new int[3];
        // The mask keeps only RGB, so the alpha passed to HSVToColor is replaced by the given one.
        gradColor[0] = (alpha << 24) | (0x00FFFFFF & lightShade);
        gradColor[1] = (alpha << 24) | (0x00FFFFFF & bgndColor);
        gradColor[2] = (alpha << 24) | (0x00FFFFFF & darkShade);

        return (gradColor);
    }

    /**
     * Sets up the controls for currentMode from the fields refreshPreview loaded, plus textColor,
     * which it loads itself. When unlocked (full or reward colors, or mode 0) the seek bars are
     * enabled. Otherwise the panel is dimmed to 10% over black and the seek bars are disabled, but
     * labels and swatches are refreshed in both cases.
     */
    private void updateColorControls() {
        SharedPreferences mainPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE);
        boolean fullColors = mainPrefs.getBoolean("fullColors", false);
        boolean rewardColors = mainPrefs.getBoolean("rewardColors", false);

        if (fullColors || 0 == currentMode || rewardColors) {
            colorsPanel.setAlpha(1f);
            colorsPanel.setBackgroundColor(Color.TRANSPARENT);
            bgndTransSeekBar.setEnabled(true);
            // On later calls the listener is already attached, so this setProgress goes through it
            // and updates the label and the listener's cached progress for the new mode.
            bgndTransSeekBar.setProgress(bgndTrans);
            if (bgndTransListener == null) {
                bgndTransListener = new SeekBar.OnSeekBarChangeListener() {
                    // Caches the last reported progress, which is written to preferences only when
                    // a drag ends, so a drag commits once rather than on every step.
                    int progress = bgndTrans;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                        bgndTransValue.setText(progresValue + "%");
                        progress = progresValue;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        prefsEditor.putInt("bgndTrans" + Integer.toString(currentMode), progress);

                        prefsEditor.commit();
                        // Reloads so that the preview picks up the new alpha from preferences.
                        refreshPreview();
                    }
                };
            }
            bgndTransSeekBar.setOnSeekBarChangeListener(bgndTransListener);
            borderTransSeekBar.setEnabled(true);
            borderTransSeekBar.setProgress(borderTrans);
            if (borderTransListener == null) {
                borderTransListener = new SeekBar.OnSeekBarChangeListener() {
                    int progress = borderTrans;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                        borderTransValue.setText(progresValue + "%");
                        progress = progresValue;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        prefsEditor.putInt("borderTrans" + Integer.toString(currentMode), progress);
                        prefsEditor.commit();
                        refreshPreview();
                    }
                };
            }
            borderTransSeekBar.setOnSeekBarChangeListener(borderTransListener);
        } else {
            colorsPanel.setAlpha(0.1f);
            colorsPanel.setBackgroundColor(0xFF000000);
            bgndTransSeekBar.setEnabled(false);
            borderTransSeekBar.setEnabled(false);
        }

        // Loaded here rather than in refreshPreview, so a text color change needs only this
        // method.
        textColor = prefs.getInt("textColor" + Integer.toString(currentMode), WidgetProvider3x3.defaultTextColors[currentMode]);
        sampleText.setTextColor(textColor);
        modeName.setTextColor(textColor);
        bgndLabel.setTextColor(textColor);
        borderLabel.setTextColor(textColor);
        bgndTransValue.setTextColor(textColor);
        textLabel.setTextColor(textColor);
        textHeader.setTextColor(textColor);
        borderTransValue.setTextColor(textColor);
        textValue.setTextColor(textColor);
        copyBgndButton.setTextColor(textColor);
        copyBorderButton.setTextColor(textColor);
        copyTxtButton.setTextColor(textColor);
        // Mode names come from a string array indexed by currentMode, so it is read at indexes up
        // to 5.
        modeName.setText(getResources().getStringArray(R.array.defaultModes)[currentMode]);
        bgndTransValue.setText(bgndTrans + "%");
        borderTransValue.setText(borderTrans + "%");
        // Swatches show the raw stored colors, alpha included, unlike the preview, which takes its
        // alpha from the transparency settings.
        bgndSwatch.setBackgroundColor(bgndColor);
        borderSwatch.setBackgroundColor(borderColor);
        textSwatch.setBackgroundColor(textColor);
    }

    /**
     * Opens the widget's own preferences file, so widgetId must be set before this runs, then
     * caches the views and picks the starting mode from the stored chosen mode.
     */
    private void bindViews() {
        prefs = getSharedPreferences("com.syvovo.madcalculator.preferences" + Integer.toString(widgetId), MODE_PRIVATE);
        prefsEditor = prefs.edit();

        density = getResources().getDisplayMetrics().density;

        currentMode = prefs.getInt("chosenMode", 0);

        // mode 6 has no own colors, it is edited as mode 1
        if (currentMode == 6) {
            currentMode = 1;
        }

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1 * density);

        colorsPanel = findViewById(R.id.colorsPanel);
        borderPreview1 = findViewById(R.id.borderPreview1);
        borderPreview2 = findViewById(R.id.hr);
        borderPreview3 = findViewById(R.id.hr2);
        borderPreview4 = findViewById(R.id.borderPreview4);
        borderPreview5 = findViewById(R.id.borderPreview5);
        borderPreview6 = findViewById(R.id.borderPreview6);
        bgndSwatch = findViewById(R.id.bgndSwatch);
        borderSwatch = findViewById(R.id.borderSwatch);
        textSwatch = findViewById(R.id.textSwatch);
        bgndTransSeekBar = findViewById(R.id.bgndTransSeekBar);
        borderTransSeekBar = findViewById(R.id.borderTransSeekBar);
        sampleText = findViewById(R.id.sampleText);
        modeName = findViewById(R.id.modeName);
        bgndLabel = findViewById(R.id.bgndLabel);
        borderLabel = findViewById(R.id.borderLabel);
        bgndTransValue = findViewById(R.id.bgndTransValue);
        textLabel = findViewById(R.id.textLabel);
        textHeader = findViewById(R.id.textHeader);
        borderTransValue = findViewById(R.id.borderTransValue);
        textValue = findViewById(R.id.textValue);
        copyBgndButton = findViewById(R.id.copyBgndButton);
        copyBorderButton = findViewById(R.id.copyBorderButton);
        copyTxtButton = findViewById(R.id.copyTxtButton);
    }

    /**
     * Haptic settings are read from the widget's file and the unlock flags from the main file. The
     * background color can be picked in mode 0 or when unlocked; otherwise the purchase dialog
     * opens.
     */
    public void onClickBgndColor(View view) {
        if (prefs.getBoolean("hapticFeedback", false)) {
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }
        SharedPreferences mainPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE);
        boolean fullColors = mainPrefs.getBoolean("fullColors", false);
        boolean rewardColors = mainPrefs.getBoolean("rewardColors", false);

        if (!fullColors && 0 != currentMode && !rewardColors) {
            showMessageDialog(getResources().getString(R.string.enableFullColors), "buy");
        } else {
            // The picker opens on the currently loaded background color and reports the chosen
            // color only through onOk; cancelling leaves everything unchanged.
            yuku.ambilwarna.AmbilWarnaDialog colorPicker = new yuku.ambilwarna.AmbilWarnaDialog(this, bgndColor, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                    int[] rgb = new int[3];
                    rgb[0] = Color.red(color);
                    rgb[1] = Color.green(color);
                    rgb[2] = Color.blue(color);
                    // Uses the same brightness as computeGradient, and under 150 counts as dark.
                    // Pure red (255,0,0) gives sqrt(0.241 * 65025), about 125, so it is dark; pure
                    // green gives about 211, so it is light.
                    int percLum = (int) Math.sqrt(0.241 * (rgb[0] * rgb[0]) + 0.691 * (rgb[1] * rgb[1]) + 0.068 * (rgb[2] * rgb[2]));
                    boolean bgndIsDark = percLum < 150;
                    prefsEditor.putBoolean("bgndIsDark" + Integer.toString(currentMode), bgndIsDark);
                    prefsEditor.putInt("bgndColor" + Integer.toString(currentMode), color);
                    prefsEditor.commit();
                    // The swatch is set after the refresh because the refresh is what loads the
                    // new color into bgndColor.
                    refreshPreview();
                    bgndSwatch.setBackgroundColor(bgndColor);
                }

                @Override
                public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                }
            });

            colorPicker.show();
        }
    }

    public void onClickBorderColor(View view) {
        if (prefs.getBoolean("hapticFeedback", false)) {
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }
        SharedPreferences mainPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE);
        boolean fullColors = mainPrefs.getBoolean("fullColors", false);
        boolean rewardColors = mainPrefs.getBoolean("rewardColors", false);

        if (!fullColors && 0 != currentMode && !rewardColors) {
            showMessageDialog(getResources().getString(R.string.enableFullColors), "buy");
        } else {
            yuku.ambilwarna.AmbilWarnaDialog colorPicker = new yuku.ambilwarna.AmbilWarnaDialog(this, borderColor, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                    // The picked alpha is stored as well, but refreshPreview replaces it with the
                    // alpha derived from borderTrans.
                    prefsEditor.putInt("borderColor" + Integer.toString(currentMode), color);
                    prefsEditor.commit();
                    refreshPreview();
                    borderSwatch.setBackgroundColor(borderColor);
                }

                @Override
                public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                }
            });

            colorPicker.show();
        }
    }

    /**
     * Only closes the screen; every change was committed when it was made, so nothing is left to
     * save.
     */
    public void onClickConfirm(View view) {
        if (prefs.getBoolean("hapticFeedback", false)) {
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }
        finish();
    }

    /**
     * Copying to all modes has no mode 0 exemption: it needs one of the unlock flags even when the
     * current mode is 0.
     */
    public void onClickCopyBgnd(View view) {
        if (prefs.getBoolean("hapticFeedback", false)) {
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }
        SharedPreferences mainPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE);
        boolean fullColors = mainPrefs.getBoolean("fullColors", false);
        boolean rewardColors = mainPrefs.getBoolean("rewardColors", false);

        if (!fullColors && !rewardColors) {
            showMessageDialog(getResources().getString(R.string.enableFullColors), "buy");
        } else {
            showMessageDialog(getResources().getString(R.string.confirmCopyBgnd), "copyBgnd");
        }
    }

    public void onClickCopyBorder(View view) {
        if (prefs.getBoolean("hapticFeedback", false)) {
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }
        SharedPreferences mainPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE);
        boolean fullColors = mainPrefs.getBoolean("fullColors", false);
        boolean rewardColors = mainPrefs.getBoolean("rewardColors", false);

        if (!fullColors && !rewardColors) {
            showMessageDialog(getResources().getString(R.string.enableFullColors), "buy");
        } else {
            showMessageDialog(getResources().getString(R.string.confirmCopyBorder), "copyBorder");
        }
    }

    public void onClickCopyTxt(View view) {
        if (prefs.getBoolean("hapticFeedback", false)) {
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }
        SharedPreferences mainPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE);
        boolean fullColors = mainPrefs.getBoolean("fullColors", false);
        boolean rewardColors = mainPrefs.getBoolean("rewardColors", false);

        if (!fullColors && !rewardColors) {
            showMessageDialog(getResources().getString(R.string.enableFullColors), "buy");
        } else {
            showMessageDialog(getResources().getString(R.string.confirmCopyTxt), "copyTxt");
        }
    }

    /**
     * Steps backwards through modes 0..5 and wraps around; when layoutMode is 3, mode 0 is
     * skipped, so mode 1 wraps to 5. It then reloads the preview, controls and ads for the new
     * mode.
     */
    public void onClickLeft(View view) {
        if (prefs.getBoolean("hapticFeedback", false)) {
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }
        if (currentMode == 0 || (WidgetProvider3x3.layoutMode == 3 && currentMode == 1)) {
            currentMode = 5;
        } else {
            currentMode--;
        }

        refreshPreview();
        updateColorControls();
        loadAds();
    }

    public void onClickRight(View view) {
        if (prefs.getBoolean("hapticFeedback", false)) {
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }
        // The forward wrap from 5 lands on 1 instead of 0 when layoutMode is 3, matching
        // onClickLeft.
        if (currentMode == 5) {
            if (WidgetProvider3x3.layoutMode == 3) {
                currentMode = 1;
            } else {
                currentMode = 0;
            }
        } else {
            currentMode++;
        }

        refreshPreview();
        updateColorControls();
        loadAds();
    }

    public void onClickTextColor(View view) {
        if (prefs.getBoolean("hapticFeedback", false)) {
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }
        SharedPreferences mainPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE);
        boolean fullColors = mainPrefs.getBoolean("fullColors", false);
        boolean rewardColors = mainPrefs.getBoolean("rewardColors", false);

        if (!fullColors && 0 != currentMode && !rewardColors) {
            showMessageDialog(getResources().getString(R.string.enableFullColors), "buy");
        } else {

            yuku.ambilwarna.AmbilWarnaDialog colorPicker = new yuku.ambilwarna.AmbilWarnaDialog(this, textColor, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                    // Text color affects only labels and swatches, so updateColorControls, which
                    // reloads textColor, is enough without a preview refresh.
                    prefsEditor.putInt("textColor" + Integer.toString(currentMode), color).commit();
                    updateColorControls();
                }

                @Override
                public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                }
            });

            colorPicker.show();
        }
    }

    /**
     * Order matters here: the title feature must be requested before setContentView, widgetId must
     * be read before bindViews opens its preferences, and refreshPreview must load the fields
     * before updateColorControls uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key yields -1, which then names a preferences file of its own like any
            // other id.
            widgetId = extras.getInt("widgetId", -1);
        }

        setContentView(R.layout.activity_prefscolors);

        // The activity window fills the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        bindViews();
        refreshPreview();
        updateColorControls();
        loadAds();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
