/*
 * Runs the settings screen for one calculator home-screen widget. It stores its choices in a
 * preferences file named after that widget's id, and reads paid and ad flags from a second file
 * shared by all widgets. onCreate resolves the widget id, opens that file, picks the theme, binds
 * views, decides between ads and promos, and starts billing; onResume then builds the window
 * styling from the colors that bindViews chose. Billing runs in a fixed chain: setup queries
 * product details and purchases, a new purchase is acknowledged and queried again, and
 * processPurchases writes the "ads" and "fullColors" flags. When the activity is destroyed it
 * broadcasts an update so the widget redraws with the new settings.
 */
package com.syvovo.madcalculator;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Implements PurchasesUpdatedListener so the BillingClient built in setupBilling reports purchase
 * results to onPurchasesUpdated.
 */
public class Preferences extends AppCompatActivity implements
        PurchasesUpdatedListener {

    /**
     * Filled by the constructor with '0' to '9' at indexes 0–9 and 'a' to 'z' at indexes 10–35;
     * indexes 36–38 are not assigned there.
     */
    private final char[] digitsAndLetters;
    /**
     * Request codes that onActivityResult compares against to tell an invite result from a result
     * of the colors screen.
     */
    private final int inviteRequestCode;
    private final int colorsRequestCode;
    /**
     * Created in setupBilling; the purchase, acknowledgement and query calls all go through this
     * client.
     */
    private BillingClient billingClient;
    /**
     * The message dialog currently open. The OK button sets it to null after dismissing it, while
     * cancel only dismisses it.
     */
    private AlertDialog dialog;
    /**
     * Built in applyWindowStyle. showMessageDialog takes copies of it through its constant state.
     */
    private GradientDrawable backgroundDrawable;
    /**
     * The per-widget preferences file; its name ends with widgetId, so onCreate must resolve the
     * id before opening it.
     */
    private SharedPreferences prefs;
    private FirebaseCrashlytics crashReporter;
    private TextView decimalLabel;
    private TextView themeLabel;
    private TextView shadowLabel;
    private SeekBar hapticSeekBar;
    /**
     * Product details keyed by product id, refilled each time queryProductDetails gets an answer.
     * Until the entry arrives, the purchase methods do nothing.
     */
    private HashMap<String, SkuDetails> skuDetailsMap;
    /**
     * Display density set in applyWindowStyle; the spinner adapter uses it to turn dp padding into
     * pixels.
     */
    private float density;
    /**
     * The border color with its alpha taken from the "borderTrans" preference, computed in
     * applyWindowStyle and reused for dividers and dialog button backdrops.
     */
    int strokeColor;
    private Paint strokePaint;
    private int textColor;
    private int sdkVersion;
    /**
     * The border, background and text colors are chosen in bindViews, either from stored custom
     * values or from defaults.
     */
    private int borderColor;
    private int backgroundColor;
    /**
     * Stays 0 unless onCreate finds extras in the launching intent.
     */
    private int widgetId;
    private TextView titleText;
    private TextView backgroundLabel;
    private TextView borderLabel;
    private TextView miscLabel;
    private CheckedTextView backgroundToggle;
    private CheckedTextView localeToggle;
    private View adContainer;
    private View colorsPromoView;
    private TextView subtitleText;
    private TextView inviteText;
    private TextView moreAppsText;
    private TextView unlockText;
    /**
     * Starts true so that the first onItemSelected callback, fired when the spinner is set up,
     * does not write back to the preferences.
     */
    private boolean ignoreSpinnerEvent;
    /**
     * 0 makes the more-apps button open the developer store page; 1 or 2 index the promo label
     * shown and make the button open the promo dialog instead.
     */
    private int promoState;

    public Preferences() {

        inviteRequestCode = 1001;
        colorsRequestCode = 1002;
        digitsAndLetters = new char[39];
        // Adds 48 to 0–9, giving the ASCII digits '0' to '9'.
        for (int i = 0; i < 10; i++) digitsAndLetters[i] = (char) (48 + i);
        // i = 10 gives 97 ('a') and i = 35 gives 122 ('z'), so indexes 10–35 hold the lowercase
        // alphabet.
        for (int i = 10; i < 36; i++) digitsAndLetters[i] = (char) ((97 + i) - 10);

        widgetId = 0;
        ignoreSpinnerEvent = true;
        promoState = 0;

    }

    /**
     * Builds and shows a themed dialog. dialogType selects one of three layouts; any value other
     * than "showSurvey" or "frequentUser" gets the plain message layout. Each button is wired only
     * if the chosen layout contains it, so one method serves all three layouts.
     */
    private void showMessageDialog(String dialogMessage, String dialogType) {

        AlertDialog.Builder dialogBuilder;
        LayoutInflater dialogInflater = getLayoutInflater();
        View dialogLayout;
        // different views for different dialog types
        if (dialogType.equals("showSurvey")) {
            dialogLayout = LayoutInflater.from(this).inflate(R.layout.message_notice_20, null);
        } else if (dialogType.equals("frequentUser")) {
            dialogLayout = LayoutInflater.from(this).inflate(R.layout.message_full_20, null);
        } else {
            dialogLayout = dialogInflater.inflate(R.layout.message_20, null);
        }
        // With no stored value for the current theme index, the dark style is used here.
        if (prefs.getBoolean("bgndIsDark" + Integer.toString(WidgetProvider3x3.themeIndex), true)) {
            dialogBuilder = new AlertDialog.Builder(this, R.style.darkTheme);
        } else {
            dialogBuilder = new AlertDialog.Builder(this, R.style.lightTheme);
        }
        // attach the custom dialog
        dialogBuilder.setView(dialogLayout);

        // display the dialog, must be done before we can setup any of the layout elements
        dialog = dialogBuilder.create();
        dialog.show();
        // The dim amount can be lowered, or set to 0 to turn dimming off.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // 0.8 dims the settings screen heavily behind the dialog.
        lp.dimAmount = 0.8f;
        dialog.getWindow().setAttributes(lp);

        // style elements within the dialog
        LinearLayout dialogContainer = dialogLayout.findViewById(R.id.dialog_container);
        // Layouts without a title use a different container id, so the second lookup covers them.
        if (dialogContainer == null) {
            dialogContainer = dialogLayout.findViewById(R.id.dialog_container_no_title);
        }
        // A new drawable from the shared constant state gives the dialog its own instance,
        // separate from the one attached to the activity.
        dialogContainer.setBackgroundDrawable(backgroundDrawable.getConstantState().newDrawable());
        dialogLayout.findViewById(R.id.dialog_title_divider).setBackgroundColor(strokeColor);
        View backdrop = dialogLayout.findViewById(R.id.dialog_button_backdrop);
        // Each backdrop id exists only in some layouts, hence the null checks.
        if (backdrop != null) backdrop.setBackgroundColor(strokeColor);
        backdrop = dialogLayout.findViewById(R.id.dialog_button_backdrop_0);
        if (backdrop != null) backdrop.setBackgroundColor(strokeColor);
        backdrop = dialogLayout.findViewById(R.id.dialog_button_backdrop_1);
        if (backdrop != null) backdrop.setBackgroundColor(strokeColor);

        TextView messageText = dialogLayout.findViewById(R.id.dialog_message);
        messageText.setTextColor(textColor);
        messageText.setText(dialogMessage);
        TextView confirmButtonText = dialogLayout.findViewById(R.id.dialog_button_ok);
        if (confirmButtonText != null) {
            confirmButtonText.setTextColor(textColor);
            confirmButtonText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // close the dialog
                    dialog.dismiss();
                    dialog = null;
                }
            });
        }
        TextView cancelButtonText = dialogLayout.findViewById(R.id.dialog_button_cancel);
        if (cancelButtonText != null) {
            cancelButtonText.setTextColor(textColor);
            cancelButtonText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // close the dialog
                    dialog.dismiss();
                }
            });
        }
        TextView rateButtonText = dialogLayout.findViewById(R.id.dialog_button_rate);
        if (rateButtonText != null) {
            rateButtonText.setTextColor(textColor);
            rateButtonText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (prefs.getBoolean("hapticFeedback", false))
                        WidgetProvider3x3.performHaptic(Preferences.this, prefs.getInt("hapticStrength", 0));
                    // never ask the user again
                    prefs.edit().putInt("timesUsed", -1).commit();
                    try {
                        // navigate to store page
                        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvovo.madcalculator"));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                        startActivity(i, options.toBundle());
                    } catch (ActivityNotFoundException e) {
                        // go to the website instead
                        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.syvovo.madcalculator"));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        startActivity(i);
                    }
                    // Closing the screen here also triggers onDestroy, which broadcasts the widget
                    // update.
                    finish();
                }
            });
        }
        TextView inviteButtonText = dialogLayout.findViewById(R.id.dialog_button_share);
        if (inviteButtonText != null) {
            inviteButtonText.setTextColor(textColor);
            inviteButtonText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Builds the same invitation as onClickInvite. Any failure while building
                        // or starting it only shows a toast.
                        final Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title_20))
                                .setMessage(getString(R.string.invitation_message_20))
                                .setCustomImage(Uri.parse("android.resource://com.syvovo.madcalculator/drawable/ic_launcher"))
                                .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link_20)))
                                .build();
                        startActivityForResult(intent, inviteRequestCode);
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), "Unable to send app invite", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
            });
        }
        TextView noThanksText = dialogLayout.findViewById(R.id.dialog_button_no_thanks);
        if (noThanksText != null) {

            noThanksText.setTextColor(textColor);
            noThanksText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (prefs.getBoolean("hapticFeedback", false))
                        WidgetProvider3x3.performHaptic(Preferences.this, prefs.getInt("hapticStrength", 0));
                    // never ask the user again
                    prefs.edit().putInt("timesUsed", -1).commit();
                    finish();
                }
            });
        }
        TextView laterText = dialogLayout.findViewById(R.id.dialog_button_later);
        if (laterText != null) {
            laterText.setTextColor(textColor);
            laterText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (prefs.getBoolean("hapticFeedback", false))
                        WidgetProvider3x3.performHaptic(Preferences.this, prefs.getInt("hapticStrength", 0));
                    // reset the counter to 0 times
                    prefs.edit().putInt("timesUsed", 0).commit();
                    finish();
                }
            });
        }
    }

    /**
     * Starts the purchase flow for the colors product. The id is kept reversed in the source and
     * restored by reverseString. If product details have not arrived yet, the tap does nothing.
     */
    private void purchaseUnlockColors() {

        SkuDetails skuDetails = skuDetailsMap.get(reverseString("3df3d9fdj3_loc"));
        if (skuDetails != null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
            billingClient.launchBillingFlow(this, flowParams).getResponseCode();
         }

    }

    /**
     * Same flow as purchaseUnlockColors, for the remove-ads product.
     */
    private void purchaseRemoveAds() {

        SkuDetails skuDetails = skuDetailsMap.get(reverseString("23adgdfvdsj_sda"));
        if (skuDetails != null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            billingClient.launchBillingFlow(this, flowParams).getResponseCode();
        }

    }

    /**
     * Asks Play Billing for both in-app products. The listener replaces the map contents on each
     * non-null answer, so purchase buttons work only after this completes.
     */
    private void queryProductDetails() {

        List<String> productIds = new ArrayList<>();
        productIds.add(reverseString("23adgdfvdsj_sda"));
        productIds.add(reverseString("3df3d9fdj3_loc"));
        SkuDetailsParams.Builder productListBuilder =
            SkuDetailsParams.newBuilder();
        productListBuilder.setSkusList(productIds).setType("inapp");
        SkuDetailsResponseListener productDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> list) {
                // sometimes list is null, if so ignore
                if (list != null) {
                    // store details in map
                    skuDetailsMap.clear();
                    for (SkuDetails skuDetails : list) {
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
            }
        };
        billingClient.querySkuDetailsAsync(productListBuilder.build(), productDetailsResponseListener);
    }

    /**
     * Acknowledges only purchases that are PURCHASED and not yet acknowledged. The flags are not
     * written here: the acknowledgement callback re-queries, and processPurchases saves them
     * because the purchase is now acknowledged.
     */
    private void handlePurchase(Purchase purchase) {

        // re-query purchases once the acknowledgement is done
        AcknowledgePurchaseResponseListener acknowledgeResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Runs whatever the acknowledgement result was, so the stored flags follow what
                // Play reports afterwards.
                queryPurchases();
            }
        };

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResponseListener);
            }
        } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Toast.makeText(this, "Your purchase is being processed, the paid feature will be available shortly.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Turns the list of owned purchases into the "ads" and "fullColors" flags in the shared
     * preferences file, which has no widget-id suffix. Only acknowledged PURCHASED entries unlock
     * a feature, and each feature reacts only on the first change of its flag. All edits go into
     * one editor.
     */
    private void processPurchases(BillingResult billingResult, List purchaseList) {

        final SharedPreferences sharedPreferences = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // An empty result puts both flags back to the unpaid state.
        if ((purchaseList == null) || (purchaseList.size() < 1)) {
            editor.putBoolean("ads", true);
            editor.putBoolean("fullColors", false);
        }

        for (int i = 0; i < purchaseList.size(); i++) {

            // getSkus lists the product ids covered by this purchase.
            ArrayList<String> skus = ((Purchase) purchaseList.get(i)).getSkus();
            // check for acknowledged PURCHASED state
            if (((Purchase) purchaseList.get(i)).getPurchaseState() == Purchase.PurchaseState.PURCHASED && ((Purchase) purchaseList.get(i)).isAcknowledged()) {

                // The else-if means a purchase covering both ids counts only as removing ads.
                if (skus.contains(reverseString("23adgdfvdsj_sda"))) {
                    // purchase was to remove all ads
                    if (sharedPreferences.getBoolean("ads", true)) {
                        // only do this first time, when ads preference is changed
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // show thank you toast
                                        Toast.makeText(Preferences.this, "All ads have been removed!", Toast.LENGTH_LONG).show();
                                        // hide adMob banner
                                        adContainer.setVisibility(View.GONE);
                                        View contentLayout = findViewById(R.id.adView);
                                        if (contentLayout != null)
                                            contentLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                        // Set to false so later queries skip the thank-you message.
                        editor.putBoolean("ads", false);
                    }
                } else if (skus.contains(reverseString("3df3d9fdj3_loc"))) {
                    // purchase was for full access to colors
                    if (!sharedPreferences.getBoolean("fullColors", false)) {
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // promo text view disappears
                                        colorsPromoView.setVisibility(View.GONE);
                                        // show thank you toast
                                        Toast.makeText(Preferences.this, "You now have full access to all the color preferences!", Toast.LENGTH_LONG).show();
                                    }
                                }, 1000);
                        editor.putBoolean("fullColors", true);
                    }
                }
            } else if (((Purchase) purchaseList.get(i)).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Toast.makeText(this, "Your purchase is being processed, the paid feature will be available shortly.", Toast.LENGTH_LONG).show();
            }

        }
        // apply writes every edit from the loop at once, asynchronously.
        editor.apply();

    }

    /**
     * Runs only when the layout has the more-apps button. The first time, with no promo dialog
     * yet, it prepares the dialog and slides in the default label with promoState 0. Later there
     * is a 1-in-4 chance of sliding in a promo label; otherwise it loads the AdMob banner.
     */
    private void showAdOrPromo() {

        final Button moreAppsButton = findViewById(R.id.more_apps_button);
        if (moreAppsButton != null) {
            if (WidgetProvider3x3.promoDialog == null) {
                // prepare ad dialog for possible later display
                WidgetProvider3x3.prepareDialog(this);
                // slide the button in after a random delay
                moreAppsButton.setVisibility(View.INVISIBLE);
                // Delayed by 0–1999 ms; this Handler uses the looper of the calling thread, the UI
                // thread when called from onCreate.
                new Handler().postDelayed(
                    new Runnable() {
                        @Override
                            public void run() {
                            promoState = 0;
                            moreAppsButton.setVisibility(View.VISIBLE);
                            moreAppsButton.setText(getResources().getString(R.string.more_mad_apps_20));
                            // Starts 2000 px to the left of its place and slides back over 750 ms.
                            TranslateAnimation translateAnimation = new TranslateAnimation(-2000, 0, 0, 0);
                            translateAnimation.setDuration(750);  // duration of animation in milliseconds
                            moreAppsButton.startAnimation(translateAnimation);
                        }
                    }, new Random().nextInt(2000));

            } else {
                // nextInt(4) returns 0–3, so this branch is taken a quarter of the time.
                if (new Random().nextInt(4) == 1) {
                    // slide the button in after a random delay
                    moreAppsButton.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                String[] promoStates = new String[]{getResources().getString(R.string.more_mad_apps_20),
                                                                    getResources().getString(R.string.free_app_20),
                                                                    getResources().getString(R.string.great_deal_20)
                                };
                                // 1 + nextInt(2) gives 1 or 2, so this path never picks index 0,
                                // and onClickGreatApps will open the promo dialog.
                                promoState = 1 + new Random().nextInt(2);
                                moreAppsButton.setVisibility(View.VISIBLE);
                                moreAppsButton.setText(promoStates[promoState]);
                                TranslateAnimation translateAnimation = new TranslateAnimation(-2000, 0, 0, 0);
                                translateAnimation.setDuration(750);  // duration of animation in milliseconds
                                moreAppsButton.startAnimation(translateAnimation);
                            }
                        }, new Random().nextInt(2000));
                } else {
                    // show adMob
                    AdView adMobView = findViewById(R.id.adView);
                    if (adMobView != null) {
                        adMobView.setVisibility(View.VISIBLE);
                        // google Ads Code
                        AdRequest adRequest = new AdRequest.Builder().build();
                        // Start loading the ad in the background.
                        adMobView.loadAd(adRequest);
                    }
                }
            }
        }
    }

    /**
     * A convenience method to set up the look of this activity.
     */
    private void applyWindowStyle() {

        // Saved for the adapter's padding as well as the dp sizes below.
        density = getResources().getDisplayMetrics().density;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.dimAmount = 0.3f;
        getWindow().setAttributes(layoutParams);

        // set the dialog background
        int bgndAlpha = Math.min(255, 200 + (int) Math.round((100 - prefs.getInt("bgndTrans" + Integer.toString(WidgetProvider3x3.themeIndex), 0)) * 2.55d));
        int[] backgroundGradientColors = makeGradientColors(bgndAlpha);
        // Default 80 gives (100 − 80) × 2.55 = 51; 0 gives 255, and 100 gives 0 (invisible
        // border).
        int strokeAlpha = (int) Math.round((100 - prefs.getInt("borderTrans" + Integer.toString(WidgetProvider3x3.themeIndex), 80)) * 2.55d);
        // Keeps the RGB of borderColor and replaces its alpha; white with alpha 51 becomes
        // 0x33ffffff.
        strokeColor = (strokeAlpha << 24) | (borderColor & 0xffffff);
        strokePaint.setColor(strokeColor);
        backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, backgroundGradientColors);
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setCornerRadius(3 * density);
        backgroundDrawable.setStroke(Math.round(1 * density), strokeColor);
        // Eight radii, an x and a y for each of the four corners, matching the 3 dp corner of the
        // background.
        ShapeDrawable shadowDrawable = new ShapeDrawable(new RoundRectShape(new float[] {3*density, 3*density, 3*density, 3*density, 3*density, 3*density, 3*density, 3*density}, null, null));
        // Alpha 0x60 black is the soft shadow layer.
        shadowDrawable.getPaint().setColor(0x60000000);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shadowDrawable, backgroundDrawable});
        // The shadow layer is shifted 1 dp right and down. The background stops 3 dp short of the
        // right edge and 4 dp short of the bottom, so the shadow shows along those two edges.
        layerDrawable.setLayerInset(0, Math.round(1*density), Math.round(1*density), 0, 0);
        layerDrawable.setLayerInset(1, 0, 0, Math.round(3*density), Math.round(4*density));
        findViewById(R.id.dialog_container_no_title).setBackgroundDrawable(layerDrawable);
        // Uses the same alpha as the gradient, so the sections match the dialog background.
        int backgroundArgb = (bgndAlpha << 24) | (backgroundColor & 0xffffff);
        findViewById(R.id.content_container).setBackgroundColor(backgroundArgb);
        colorsPromoView.setBackgroundColor(backgroundArgb);
        adContainer.setBackgroundColor(backgroundArgb);

        View miscSection = findViewById(R.id.local_options_section_prefs);
        miscSection.setBackgroundColor(backgroundArgb);
        View group = findViewById(R.id.more_apps_button_prefs);
        group.setBackgroundColor(backgroundArgb);
        group = findViewById(R.id.invite_button_prefs);
        group.setBackgroundColor(backgroundArgb);
        group = findViewById(R.id.unlock_button_prefs);
        group.setBackgroundColor(backgroundArgb);
        group = findViewById(R.id.notes_row_prefs2);
        group.setBackgroundColor(backgroundArgb);
        group = findViewById(R.id.haptic_text_row_prefs);
        group.setBackgroundColor(backgroundArgb);
        View backdrop = findViewById(R.id.dialog_title_divider);
        backdrop.setBackgroundColor(strokeColor);

        // style the text
        titleText.setTextColor(textColor);
        subtitleText.setTextColor(textColor);
        backgroundLabel.setTextColor(textColor);
        borderLabel.setTextColor(textColor);
        miscLabel.setTextColor(textColor);

        // For widget size id 3, the miscellaneous section and the exhibit group are hidden, so the
        // background toggle is not styled.
        if (prefs.getInt("widgetSizeId", -1) == 3) {
            miscSection.setVisibility(View.GONE);
            View exhibitView = findViewById(R.id.exhibit_group_prefs);
            exhibitView.setVisibility(View.GONE);
        } else {
            backgroundToggle.setTextColor(textColor);
        }
        localeToggle.setTextColor(textColor);
        TextView textView = findViewById(R.id.options_text_prefs);
        textView.setTextColor(textColor);
        decimalLabel.setTextColor(textColor);
        themeLabel.setTextColor(textColor);
        shadowLabel.setTextColor(textColor);
        inviteText.setTextColor(textColor);
        moreAppsText.setTextColor(textColor);
        unlockText.setTextColor(textColor);

        // style the decimal places spinner
        final Spinner decPlacesSpinner = findViewById(R.id.dec_places_spinner_prefs);
        // Tints a copy of the spinner's background white with SRC_ATOP.
        Drawable background = decPlacesSpinner.getBackground().getConstantState().newDrawable();
        background.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        decPlacesSpinner.setBackgroundDrawable(background);
        String[] spinnerItems = getResources().getStringArray(R.array.dec_places_values);
        // The adapter reads textColor and backgroundColor, which bindViews sets before onResume
        // reaches this point.
        ArrayAdapter<String> spinnerAdapter = new ThemedArrayAdapter(Preferences.this, R.layout.spinner_item_prefs, spinnerItems);
        decPlacesSpinner.setAdapter(spinnerAdapter);
        // The stored value is the item index, with 0 as the default.
        decPlacesSpinner.setSelection(prefs.getInt("decPlaces", 0));
        decPlacesSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        // check for initialization callback
                        if (ignoreSpinnerEvent) ignoreSpinnerEvent = false;
                        else
                            prefs.edit().putInt("decPlaces", adapterView.getSelectedItemPosition()).commit();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> row) {
                    }
                });

    }

    /**
     * Returns three colors, lighter, base and darker versions of backgroundColor, for a
     * left-to-right gradient, all with the given alpha. Brightness uses weights that sum to 1.0,
     * so a gray of 128 scores 128. At 35 and above, the HSV value is lowered by 0.05 and raised by
     * 0.025; darker colors get only +0.010. For gray 128 (value 0.502), that gives values of about
     * 0.452 and 0.527.
     */
    private int[] makeGradientColors(int alpha) {

        int darkShade, lightShade;
        int backgroundAlpha = Color.alpha(backgroundColor);
        float[] hsvFloats = new float[3];
        Color.colorToHSV(backgroundColor, hsvFloats);
        int[] rgb = new int[]{Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)};
        int brightness = (int) Math.sqrt((rgb[0] * rgb[0] * 0.241d) + (rgb[1] * rgb[1] * 0.691d) + (rgb[2] * rgb[2] * 0.068d));
        if (brightness >= 35) {
            float originalValue = hsvFloats[2];
            hsvFloats[2] = (float) (hsvFloats[2] - 0.050d);
            darkShade = Color.HSVToColor(backgroundAlpha, hsvFloats);
            hsvFloats[2] = originalValue;
            hsvFloats[2] = (float) (hsvFloats[2] + 0.025d);
            lightShade = Color.HSVToColor(backgroundAlpha, hsvFloats);
        } else {
            float originalValue = hsvFloats[2];
            hsvFloats[2] = (float) (hsvFloats[2] - 0.050d);
            darkShade = Color.HSVToColor(backgroundAlpha, hsvFloats);
            hsvFloats[2] = originalValue;
            hsvFloats[2] = (float) (hsvFloats[2] + 0.010d);
            lightShade = Color.HSVToColor(backgroundAlpha, hsvFloats);
        }
        // The shades were built with the background's own alpha, but masking with 0xffffff drops
        // it, so every stop uses the alpha argument.
        return new int[]{(alpha << 24) | (lightShade & 0xffffff), (alpha << 24) | (backgroundColor & 0xffffff), (alpha << 24) | (darkShade & 0xffffff)};

    }

    /**
     * Looks up the views and sets up the haptic slider. It also picks the colors: custom stored
     * colors are used only when colors are paid for, earned as a reward, or themeIndex is 0.
     * Otherwise the mode defaults are used.
     */
    private void bindViews() {

        float screenDensity = getResources().getDisplayMetrics().density;
        // A 1 dp anti-aliased stroke paint whose color applyWindowStyle sets from strokeColor.
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(screenDensity * 1);

        adContainer = findViewById(R.id.adView_container_prefs);

        titleText = findViewById(R.id.dialog_title);
        subtitleText = findViewById(R.id.dialog_title_2);
        colorsPromoView = findViewById(R.id.exhibit_explanation_prefs);

        // misc preference fields
        backgroundLabel = findViewById(R.id.bg_spinner_label_prefs);
        borderLabel = findViewById(R.id.border_spinner_label_prefs);
        backgroundToggle = findViewById(R.id.background_toggle);
        localeToggle = findViewById(R.id.location_toggle);
        miscLabel = findViewById(R.id.miscel_label);

        decimalLabel = findViewById(R.id.decimal_label);
        themeLabel = findViewById(R.id.theme_label);
        shadowLabel = findViewById(R.id.shadow_label);
        hapticSeekBar = findViewById(R.id.haptic_strength_slider);
        // With haptics off, the slider shows 0 even if a strength is stored.
        if (prefs.getBoolean("hapticFeedback", false)) {
            hapticSeekBar.setProgress(prefs.getInt("hapticStrength", 0));
        } else {
            hapticSeekBar.setProgress(0);
        }
        // strength follows every progress change. Only releasing the thumb saves: 0 turns haptics
        // off, and any other value saves the strength and plays a sample pulse. The editor is
        // created once and reused for every release.
        SeekBar.OnSeekBarChangeListener slideAction = new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor = prefs.edit();
            int strength;

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (strength == 0) {
                    editor.putBoolean("hapticFeedback", false).commit();
                } else {
                    editor.putBoolean("hapticFeedback", true);
                    editor.putInt("hapticStrength", strength);
                    editor.commit();
                    WidgetProvider3x3.performHaptic(Preferences.this, strength);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                strength = progress;
            }
        };
        hapticSeekBar.setOnSeekBarChangeListener(slideAction);

        inviteText = findViewById(R.id.dialog_button_share);
        moreAppsText = findViewById(R.id.more_apps_button_text_prefs);
        unlockText = findViewById(R.id.unlock_button_text_prefs);

        final SharedPreferences sharedPreferences = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
        // Paid flags live in the shared file, custom colors in the per-widget file. Theme index 0
        // always uses the stored custom colors.
        if (sharedPreferences.getBoolean("fullColors", false) || sharedPreferences.getBoolean("rewardColors", false) || (WidgetProvider3x3.themeIndex == 0)) {
            // The default background is chosen by "chosenMode", the default text color by theme
            // index.
            backgroundColor = prefs.getInt("bgndColor" + Integer.toString(WidgetProvider3x3.themeIndex), WidgetProvider3x3.defaultBgndColors[prefs.getInt("chosenMode", 0)]);
            borderColor = prefs.getInt("borderColor" + Integer.toString(WidgetProvider3x3.themeIndex), 0xffffffff);
            textColor = prefs.getInt("textColor" + Integer.toString(WidgetProvider3x3.themeIndex), WidgetProvider3x3.defaultTextColors[WidgetProvider3x3.themeIndex]);
        } else {
            backgroundColor = WidgetProvider3x3.defaultBgndColors[prefs.getInt("chosenMode", 0)];
            borderColor = 0xffffffff;
            textColor = WidgetProvider3x3.defaultTextColors[WidgetProvider3x3.themeIndex];
        }

    }

    /**
     * Creates the map before connecting so product answers have somewhere to go. Product and
     * purchase queries run only after setup reports OK.
     */
    private void setupBilling() {

        skuDetailsMap = new HashMap<>();

        PurchasesUpdatedListener purchasesUpdatedListener = this;
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                    queryPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        };
        BillingClient.Builder billingBuilder =
                BillingClient.newBuilder(this);
        billingClient = billingBuilder
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(billingClientStateListener);

    }

    /**
     * Sends an explicit update broadcast to WidgetProvider3x3 for this screen's widget. The id
     * goes in an array under the key "widget_ids", not the framework's extra name.
     */
    private void notifyWidgetUpdate() {

        int[] appWidgetIds = new int[] { widgetId };
        // intent to the widget provider
        final Intent updateIntent = new Intent(getBaseContext(), WidgetProvider3x3.class);
        // set intent to update preference values
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // attach the id of the widget to update
        updateIntent.putExtra("widget_ids", appWidgetIds);
        sendBroadcast(updateIntent);

    }

    /**
     * Implement {@link PurchasesUpdatedListener}.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A successful result passes each purchase on. Cancelling and already-owned stay silent,
        // and every other code shows the payment error toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // canceled or already owned: nothing to report
        } else {
            // handle any other error codes
            Toast.makeText(this, "Error processing your purchase. Please make sure your credit card is valid and your device has a data or wifi connection.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the invite or the colors activity launched here exits.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The base class call comes first so fragments still receive their results.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == inviteRequestCode) {

            if (resultCode == RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "Invite " + Integer.toString(ids.length));
            } else {
                // Sending failed or it was canceled, show failure message to the user
                Context context = getBaseContext();
                Toast.makeText(context, context.getString(R.string.send_failed_preferences), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == colorsRequestCode) {

            if (resultCode == RESULT_OK) {
                // OK from the colors screen starts the colors purchase. Passing null is fine
                // because onClickUnlockColors does not use the view.
                onClickUnlockColors(null);
            }
        }

    }

    /**
     * Flips "bgnd" (default true), updates the toggle, and commits synchronously.
     */
    public void onClickBgnd(View view) {

        boolean bgndPreference = !prefs.getBoolean("bgnd", true);
        backgroundToggle.setChecked(bgndPreference);
        prefs.edit().putBoolean("bgnd", bgndPreference).commit();

    }

    /**
     * Opens the colors screen for a result, handled in onActivityResult. On Jelly Bean and later
     * it scales up from the tapped view; makeScaleUpAnimation needs that API level.
     */
    public void onClickColors(View view) {

        if (prefs.getBoolean("hapticFeedback", false))
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        Intent intent = new Intent(this, PreferencesColors.class).putExtra("widgetId", widgetId);
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            startActivityForResult(intent, colorsRequestCode);
        } else {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            startActivityForResult(intent, colorsRequestCode, options.toBundle());
        }

    }

    /**
     * Counts confirms and closes the screen. Once the count reaches 70, the rating dialog is shown
     * instead and the screen stays open. Example: 69 becomes 70 and the screen closes; the next
     * confirm shows the dialog. -1 means never prompt and is not incremented. The back key also
     * calls this, with a null view.
     */
    public void onClickConfirm(View view) {

        if (prefs.getBoolean("hapticFeedback", false))
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        if (prefs.getInt("timesUsed", 0) >= 70) {
            // prompt user for a rating of the app
            showMessageDialog(getResources().getString(R.string.enjoying_app_20), "frequentUser");
        } else {
            if (prefs.getInt("timesUsed", 0) != -1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("timesUsed", prefs.getInt("timesUsed", 0) + 1);
                editor.commit();
            }
            finish();
        }

    }

    public void onClickGreatApps(View view) {

        if (prefs.getBoolean("hapticFeedback", false))
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        // State 0 opens the developer page in the store app, or in a browser if no app handles it;
        // states 1 and 2 open the promo dialog prepared by showAdOrPromo.
        if (promoState == 0) {
            // open the store page of the developer
            try {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "UserClick More Brightleaf Studio");
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Mad_Apps"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                startActivity(intent, options.toBundle());
            } catch (ActivityNotFoundException anfe) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Mad_Apps"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
        } else {
            WidgetProvider3x3.promoDialog.show(this);
        }

    }

    /**
     * Opens the info screen for the same widget id, with the same version-dependent animation as
     * onClickColors.
     */
    public void onClickInfo(View view) {

        if (prefs.getBoolean("hapticFeedback", false))
            WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

        Intent intent = new Intent(this, Info.class).putExtra("widgetId", widgetId);
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(intent);
        } else {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            startActivity(intent, options.toBundle());
        }

    }

    /**
     * Starts the invitation flow and leaves the screen open; the result arrives in
     * onActivityResult under inviteRequestCode.
     */
    public void onClickInvite(View view) {

        try {
            final Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title_20))
                    .setMessage(getString(R.string.invitation_message_20))
                    .setCustomImage(Uri.parse("android.resource://com.syvovo.madcalculator/drawable/ic_launcher"))
                    .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link_20)))
                    .build();
            startActivityForResult(intent, inviteRequestCode);
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "Unable to send app invite", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Flips "locale" (default true) the same way onClickBgnd flips "bgnd".
     */
    public void onClickLocale(View view) {

        boolean localePreference = !prefs.getBoolean("locale", true);
        localeToggle.setChecked(localePreference);
        prefs.edit().putBoolean("locale", localePreference).commit();

    }

    /**
     * Any exception while starting the purchase goes to Crashlytics. The inner catch keeps a
     * reporting failure from escaping before the toast.
     */
    public void onClickRemoveAds(View view) {

        try {
            if (prefs.getBoolean("hapticFeedback", false))
                WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
            purchaseRemoveAds();
        } catch (Exception e) {
            try {
                crashReporter.recordException(e);
            } catch (Exception ignored) {
            }
            Toast.makeText(getBaseContext(), "Unable to setup in-app billing...", Toast.LENGTH_SHORT).show();
        }

    }

    public void onClickUnlockColors(View view) {

        try {
            if (prefs.getBoolean("hapticFeedback", false))
                WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
            purchaseUnlockColors();
        } catch (Exception e) {
            try {
                crashReporter.recordException(e);
            } catch (Exception ignored) {
            }
            Toast.makeText(getBaseContext(), "Unable to setup in-app billing", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The order matters: the widget id is needed to name the preferences file, the theme must be
     * set before super.onCreate, and setContentView must come before bindViews looks up views.
     * Styling happens later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A widget host passes EXTRA_APPWIDGET_ID; this app's own intents use "widgetId". If
            // neither is present the id becomes -1, and with no extras at all it stays 0.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // fall back to the id parameter used by this app's own intents
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) widgetId = extras.getInt("widgetId", -1);
        }
        // As the widget's configure screen it hands the id back, so the home screen keeps the widget.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        sdkVersion = Build.VERSION.SDK_INT;

        // get the shared preferences
        prefs = getSharedPreferences("com.syvovo.madcalculator.preferences" + Integer.toString(widgetId), Context.MODE_PRIVATE);
        // Unlike showMessageDialog, the default here is false, so a widget with nothing stored
        // gets the light theme.
        if (!prefs.getBoolean("bgndIsDark" + Integer.toString(WidgetProvider3x3.themeIndex), false))
            super.setTheme(R.style.lightTheme);
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // initialize Firebase Crashlytics
        if (crashReporter == null) crashReporter = FirebaseCrashlytics.getInstance();
        setContentView(R.layout.preferences_20);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bindViews();
        // Only for widget size 3, a haptic pulse is played when the screen opens, if haptics are
        // on.
        if (WidgetProvider3x3.widgetSize == 3) {
            if (prefs.getBoolean("hapticFeedback", false))
                WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));
        }

        final SharedPreferences sharedPreferences = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
        // Paid colors hide the colors promo. Removed ads hide the ad container. "rewardAds" keeps
        // the container but skips both the promo button and the banner.
        if (sharedPreferences.getBoolean("fullColors", false)) colorsPromoView.setVisibility(View.GONE);
        if (!sharedPreferences.getBoolean("ads", true)) {
            adContainer.setVisibility(View.GONE);
        } else if (!(sharedPreferences.getBoolean("rewardAds", false))) {
            showAdOrPromo();
        }

        backgroundToggle.setChecked(prefs.getBoolean("bgnd", true));
        localeToggle.setChecked(prefs.getBoolean("locale", true));
        setupBilling();

    }

    /**
     * Tell the widget to refresh with the new preferences.
     */
    @Override
    public void onDestroy() {
        // Every time the activity is destroyed, the widget gets the update broadcast.
        super.onDestroy();
        this.notifyWidgetUpdate();
    }

    /**
     * Treat the back key like the confirm button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back runs the confirm logic, which saves the use count. The default key handling still
        // runs afterwards.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // treat as tapping confirm button to save any preferences
                onClickConfirm(null);
                break;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Re-applies the styling of this activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restyling on each resume re-reads the transparency settings; the colors stay the ones
        // bindViews chose in onCreate.
        applyWindowStyle();

    }

    /**
     * Query Google Play Billing for purchases
     */
    private void queryPurchases() {
        final Preferences preferences = this;
        // processPurchases matches the query's response listener, so it receives the owned in-app
        // purchases.
        billingClient.queryPurchasesAsync("inapp", preferences::processPurchases);
    }

    /**
     * Product ids are written reversed in the source and restored here; for example "abc" becomes
     * "cba".
     */
    static String reverseString(String string) {
        return new StringBuilder(string).reverse().toString();
    }

    /**
     * An inner class so rows use the activity's current textColor, backgroundColor and density.
     */
    public class ThemedArrayAdapter extends ArrayAdapter<String> {

        public ThemedArrayAdapter(Context context, int viewId, String[] arrayValues) {
            super(context, viewId, arrayValues);
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            // Builds dropdown rows from the same item layout as the closed spinner, then adds even
            // 5 dp padding and the background color.
            view = super.getView(position, view, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextColor(textColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textView.setShadowLayer(1, 1, 1, Color.BLACK);
                view.setPadding(Math.round(5 * density), Math.round(5 * density), Math.round(5 * density), Math.round(5 * density));
                view.setBackgroundColor(backgroundColor);
            }
            return view;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            view = super.getView(position, view, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextColor(textColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textView.setShadowLayer(1, 1, 1, Color.BLACK);
                // The closed spinner gets no background color, so the tinted spinner background
                // shows through; the top padding is 2 dp and the bottom 0.
                view.setPadding(Math.round(5 * density), Math.round(2 * density), Math.round(5 * density), 0);
            }
            return view;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only calls the base class; nothing is rebuilt on a configuration change.
        super.onConfigurationChanged(newConfig);
    }
}
