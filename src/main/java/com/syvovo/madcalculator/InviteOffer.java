/*
 * Screen that offers two invitation flows, one toward removing ads and one toward unlocking all
 * colours, styled from per-widget preferences. onCreate reads the widget id, loads the layout and
 * calls applyTheme, which computes the colours and builds the background drawable kept in a field.
 * Each invite button starts the invitation UI with its own request code. onActivityResult logs the
 * sent count and, on success, opens a dialog that reuses that drawable. The dialog's button
 * composes an email asking for a redeem code for that flow, then closes the screen.
 */
package com.syvovo.madcalculator;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InviteOffer extends AppCompatActivity {
    /**
     * The two request codes must differ, since onActivityResult uses them alone to tell which flow
     * an invitation result belongs to.
     */
    private final int INVITE_ADS_REQUEST = 1001;
    private final int INVITE_COLORS_REQUEST = 1002;
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics;
    private int bgndColor;
    private int borderColor;
    private int textColor;
    /**
     * Built by applyTheme during onCreate and copied later for the redeem dialog, so applyTheme
     * must have run before any dialog is shown.
     */
    private GradientDrawable gradientDrawable;
    /**
     * Read from the launching intent with -1 as the default; it is appended to the name of the
     * per-widget preferences file.
     */
    private int widgetId;
    private AlertDialog redeemDialog;

    public void onClickCancel(View view)
    {
        // Records an analytics "select_content" event marking the declined invite, then closes the
        // screen.
        Bundle params = new Bundle();
        params.putString("item_id", "Invite No");
        analytics.logEvent("select_content", params);

        finish();
    }

    public void onClickInviteAds(View view)
    {
        try {
            // Builds the invitation from string resources and the launcher icon. The only
            // difference from onClickInviteColors is the request code, which alone decides later
            // which redeem request is offered.
            Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                    .setMessage(getString(R.string.invitation_message))
                    .setCustomImage(Uri.parse("android.resource://com.syvovo.madcalculator/drawable/ic_launcher"))
                    .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                    .build();
            startActivityForResult(intent, INVITE_ADS_REQUEST);
        }
        catch (Exception e)
        {
            // Any failure to build or launch the invitation ends in a short toast, and the screen
            // stays open.
            Toast.makeText(getBaseContext(),"Unable to send app invite", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickInviteColors(View view)
    {
        try {
            Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                    .setMessage(getString(R.string.invitation_message))
                    .setCustomImage(Uri.parse("android.resource://com.syvovo.madcalculator/drawable/ic_launcher"))
                    .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                    .build();
            startActivityForResult(intent, INVITE_COLORS_REQUEST);
        }
        catch (Exception e)
        {
            Toast.makeText(getBaseContext(),"Unable to send app invite", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the post-invite dialog. redeemCodeType "ads" picks the no-ads subject and any other
     * value picks the colours subject, while count and date go into the email body.
     */
    private void showRedeemDialog(String redeemCodeType, String count, String date, String requestMessage)
    {
        SharedPreferences prefs = getSharedPreferences("com.syvovo.madcalculator.preferences" + Integer.toString(widgetId), Context.MODE_PRIVATE);
        // prepare view
        final String type = redeemCodeType;

        View view = getLayoutInflater().inflate(R.layout.activity_invite_response,null);

        AlertDialog.Builder builder;
        // The per-theme "bgndIsDark" flag, defaulting to true, chooses between the two dialog
        // styles.
        if (prefs.getBoolean("bgndIsDark"+Integer.toString(WidgetProvider3x3.themeIndex), true))
            builder = new AlertDialog.Builder(this, R.style.dialogTheme);
        else
            builder = new AlertDialog.Builder(this, R.style.dialogTheme2);

        builder.setView(view);
        redeemDialog = builder.create();
        redeemDialog.show();
        Window window = redeemDialog.getWindow();
        LayoutParams windowParams = window.getAttributes();
        // The dim amount is set after show() and written back to the window.
        windowParams.dimAmount = 0.80f;
        window.setAttributes(windowParams);

        LinearLayout ll = view.findViewById(R.id.response);
        // A new drawable from the shared constant state gives the dialog its own instance, so
        // sizing it for the dialog leaves the activity background's bounds untouched.
        ll.setBackgroundDrawable(gradientDrawable.getConstantState().newDrawable());

        TextView text = view.findViewById(R.id.inviteTitle);
        text.setTextColor(textColor);
        text.setText(requestMessage);

        Button sendEmail = view.findViewById(R.id.sendMessage);

        // The button lookup may return null, in which case no email action is wired to the dialog.
        if (sendEmail!= null)
        {
            sendEmail.setTextColor(textColor);
            sendEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent i = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the handlers to email apps.
                    i.setType("message/rfc822");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
                    if (type.equals("ads"))
                        i.putExtra(Intent.EXTRA_SUBJECT, "No Ads redeem code request");
                    else
                        i.putExtra(Intent.EXTRA_SUBJECT, "All Colors redeem code request");
                    i.putExtra(Intent.EXTRA_TEXT   , "Please send me a redeem code. I have sent " + count + " invitations at " + date);
                    try {
                        // When a view is available, the email app opens with a scale-up animation
                        // starting from the button's full bounds.
                        if (v != null) {
                            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                            startActivity(i, options.toBundle());
                        } else {
                            startActivity(i);
                        }
                    } catch (ActivityNotFoundException ex) {
                        // With no email handler the exception is reported to Crashlytics, any
                        // failure of that report is swallowed, and a toast explains; finish()
                        // below runs after either path.
                        try {
                            crashlytics.recordException(ex);
                        }
                        catch (Exception ee){}
                        Toast.makeText(InviteOffer.this, "No email client installed.", Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
            });
        }
    }

    /**
     * Colours the window background, title and buttons from saved preferences, then hides the ads
     * button once ads are off, and the colours button once full colours are owned.
     */
    private void applyTheme()
    {
        // The density converts dp to pixels for the corner radius and stroke width below.
        final float scale = getResources().getDisplayMetrics().density;

        // Dims whatever lies behind this window, using the amount set in onCreate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        SharedPreferences prefsAll = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
        SharedPreferences prefs = getSharedPreferences("com.syvovo.madcalculator.preferences"+Integer.toString(widgetId), Context.MODE_PRIVATE);

        textColor = WidgetProvider3x3.defaultTextColors[WidgetProvider3x3.themeIndex];
        int opacity=0;
        int trans;
        int color = Color.WHITE;

        // Saved colours are used only when full or reward colours are unlocked or theme 0 is
        // active. Otherwise the default background for the widget's "chosenMode" applies with
        // opacity 0 and a white border colour, while the border transparency is still read from
        // prefs.
        if (prefsAll.getBoolean("fullColors",false) || prefsAll.getBoolean("rewardColors",false) || (WidgetProvider3x3.themeIndex==0))
        {
            bgndColor = prefs.getInt("bgndColor"+Integer.toString(WidgetProvider3x3.themeIndex),WidgetProvider3x3.defaultBgndColors[prefs.getInt("chosenMode", 0)]);
            opacity = prefs.getInt("bgndTrans"+Integer.toString(WidgetProvider3x3.themeIndex),0);
            color = prefs.getInt("borderColor"+Integer.toString(WidgetProvider3x3.themeIndex), color);
            textColor = prefs.getInt("textColor"+Integer.toString(WidgetProvider3x3.themeIndex),WidgetProvider3x3.defaultTextColors[WidgetProvider3x3.themeIndex]);
        }
        else
        {
            bgndColor = WidgetProvider3x3.defaultBgndColors[prefs.getInt("chosenMode", 0)];
        }

        // Stored values are transparency percentages, so inverting and scaling maps them onto
        // 0..255 alpha; for example, bgndTrans 0 gives opacity 100 and alpha 255, fully opaque.
        opacity = 100 - opacity;
        int alpha = (int) Math.round(opacity*2.55);

        int[] gradientColors = computeGradientColors(alpha);

        trans = 100 - prefs.getInt("borderTrans"+Integer.toString(WidgetProvider3x3.themeIndex), 80);
        alpha = (int) Math.round(trans*2.55);
        alpha = alpha << 24;
        // Only the RGB of the border colour is kept; its own alpha is replaced by the one computed
        // from "borderTrans". With the default white this yields white at alpha 51.
        borderColor = (alpha | (color & 0x00FFFFFF));

        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // Gives 3dp corners and a 1dp border; on a density-2 screen that is a 6px radius and a 2px
        // stroke.
        gradientDrawable.setCornerRadius(3 * scale);
        gradientDrawable.setStroke(Math.round(1 * scale), borderColor);

        LinearLayout ll = findViewById(R.id.LL_surround);
        ll.setBackgroundDrawable(gradientDrawable);

        TextView title = findViewById(R.id.inviteTitle);
        title.setTextColor(textColor);

        Button inviteAdsButton = findViewById(R.id.ButtonInviteAds);
        inviteAdsButton.setTextColor(textColor);

        Button inviteColorsButton = findViewById(R.id.ButtonInviteColors);
        inviteColorsButton.setTextColor(textColor);

        Button cancelButton = findViewById(R.id.ButtonCancel);
        cancelButton.setTextColor(textColor);

        // Each button hides on its own: the ads one once ads are off, the colours one once full
        // colours are owned.
        if (!prefsAll.getBoolean("ads", true))
            inviteAdsButton.setVisibility(View.GONE);
        if (prefsAll.getBoolean("fullColors",false))
            inviteColorsButton.setVisibility(View.GONE);
    }

    /**
     * Returns three ARGB colours for a left-to-right gradient: a lighter shade, the background
     * itself and a darker shade, each carrying the supplied alpha in place of its own.
     */
    private int[] computeGradientColors(int alpha)
    {
        int colorAlpha = Color.alpha(bgndColor);
        int darkShade;
        int lightShade;
        int brightness;
        float[] hsv = new float[3];

        Color.colorToHSV(bgndColor, hsv);

        int[] colors = new int[3];

        colors[0] = Color.red(bgndColor);
        colors[1] = Color.green(bgndColor);
        colors[2] = Color.blue(bgndColor);

        // Weighted perceived brightness on a 0..255 scale: white gives sqrt(65025 × 1.0) = 255 and
        // black gives 0.
        brightness = (int) Math.sqrt(colors[0] * colors[0] * .241 + colors[1] * colors[1] * .691 + colors[2] * colors[2] * .068);

        float savedValue = hsv[2];
        // Backgrounds at brightness 35 or more get a wider spread of HSV value (−0.1 and +0.05)
        // than darker ones (−0.02 and +0.04), so dark colours are shaded gently.
        if (brightness>=35)
        {
            hsv[2] -= 0.1;
            darkShade = Color.HSVToColor(colorAlpha, hsv);
            // Restores the saved value so the light shade is offset from the original colour, not
            // from the dark shade.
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
        // Alpha goes into the top byte and the shade's RGB into the low three bytes, discarding
        // the shade's own alpha.
        gradientColors[0] = alpha << 24;
        gradientColors[0] = gradientColors[0] | ((lightShade) & 0x00FFFFFF);
        gradientColors[1] = alpha << 24;
        gradientColors[1] = gradientColors[1] | ((bgndColor) & 0x00FFFFFF);
        gradientColors[2] = alpha << 24;
        gradientColors[2] = gradientColors[2] | ((darkShade) & 0x00FFFFFF);

        return gradientColors;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A stamp in year/month/day_hour:minute form labels both the analytics event and the email
        // body.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd_HH:mm");
        Date date = new Date();
        String senderCode = dateFormat.format(date);

        if (requestCode == INVITE_ADS_REQUEST)
        {
            // Any result other than RESULT_OK, such as backing out of the invitation UI, only
            // shows the failure toast.
            if (resultCode == RESULT_OK)
            {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);

                // Log analytics
                Bundle params = new Bundle();
                // The item_id carries the invitation count and the stamp; three sent invites give
                // "Invite 3 " followed by the stamp.
                params.putString("item_id", "Invite " + Integer.toString(ids.length) + " " + senderCode);
                analytics.logEvent("select_content", params);

                // "ads" selects the no-ads subject in the dialog's email.
                showRedeemDialog("ads", Integer.toString(ids.length), senderCode,getResources().getString(R.string.invitation_response));
            }
            else
                Toast.makeText(getBaseContext(), getString(R.string.invitation_response_failed), Toast.LENGTH_SHORT).show();
        }
        else if (requestCode == INVITE_COLORS_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);

                // Log analytics
                Bundle params = new Bundle();
                params.putString("item_id", "Invite " + Integer.toString(ids.length) + " " + senderCode);
                analytics.logEvent("select_content", params);

                // "colors" is not "ads", so the dialog's email uses the all-colours subject.
                showRedeemDialog("colors", Integer.toString(ids.length), senderCode,getResources().getString(R.string.invitation_response));
            }
            else
                Toast.makeText(getBaseContext(), getString(R.string.invitation_response_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null checks keep any instances that are already set.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        if (crashlytics == null) {
            crashlytics = FirebaseCrashlytics.getInstance();
        }

        // This must come before setContentView, because requesting a window feature after content
        // is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutParams windowParams = getWindow().getAttributes();
        // Dims the screen behind at 0.5; the redeem dialog sets its own stronger 0.80.
        windowParams.dimAmount = 0.5f;
        getWindow().setAttributes(windowParams);

        Bundle extras = getIntent().getExtras();
        // Expects the launching intent to carry extras and falls back to -1 when the key is
        // missing.
        widgetId = extras.getInt("widgetId", -1);

        setContentView(R.layout.activity_invite_initial);

        // applyTheme looks up views, so it has to follow setContentView.
        applyTheme();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the activity, and the key event is still passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
