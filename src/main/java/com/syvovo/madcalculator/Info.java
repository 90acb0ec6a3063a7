/*
 * Info popup showing the version and credits, with links to a Facebook page, this app's store
 * listing, the developer's other apps, the privacy policy and a support email. onCreate resolves
 * the widget id, opens that widget's preference file and inflates the layout. It then calls
 * initViews before applyStyle, which needs the paint and text views initViews assigns. applyStyle
 * picks colors for WidgetProvider3x3.themeIndex and stores the background in a field that
 * buildGradientColors reads; it paints a shadowed gradient panel whose alpha never drops below
 * 200. Each click handler optionally vibrates, then starts an external intent, with a scale-up
 * animation on API 16 and later.
 */
package com.syvovo.madcalculator;

import android.app.ActivityOptions;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Info extends AppCompatActivity {

	/**
	 * Id from the launching intent; it stays 0 when the intent has no extras, and otherwise falls
	 * back to -1.
	 */
	private int widgetId;
	/**
	 * Per-widget preference file for widgetId, the source of the colors and haptic settings.
	 */
	private SharedPreferences prefs;

	// Variables
	private int sdkVersion;
	/**
	 * Stroke paint created in initViews; applyStyle only sets its color.
	 */
	private Paint borderPaint;
	/**
	 * Chosen in applyStyle; buildGradientColors reads bgndColor, so applyStyle must set it first.
	 */
	private int bgndColor, borderColor;
	private TextView linkView, titleView, versionView, creditsView, ratingView, privacyView, emailView;
	/**
	 * Crashlytics handle for reporting caught exceptions; each call on it sits in its own try that
	 * ignores any exception.
	 */
	private FirebaseCrashlytics mCrash;

	/**
	 * Returns three stops for a left-to-right gradient: bgndColor brightened, bgndColor itself,
	 * then darkened, each with bgndAlpha as its alpha byte.
	 */
	private int[] buildGradientColors(int bgndAlpha) {
		// Get background alpha
		int alpha = Color.alpha(bgndColor);

		// Get HSV and RGB values
		float[] hsv = new float[3];
		Color.colorToHSV(bgndColor, hsv);
		int[] rgb = new int[]{Color.red(bgndColor), Color.green(bgndColor), Color.blue(bgndColor)};
		int color1, color2;

		// Calculate luminance on perceived brightness
		int brightness = (int)Math.sqrt(rgb[0] * rgb[0] * 0.241 + rgb[1] * rgb[1] * 0.691 + rgb[2] * rgb[2] * 0.068);
		// Threshold 35 on a 0..255 scale: white gives 255, while (0,0,100) gives sqrt(680) ≈ 26
		// and gets the narrower shift of -0.02/+0.04 instead of -0.1/+0.05.
		if(brightness >= 35){
			// Brighter color: wider shading
			float saved = hsv[2];
			hsv[2] = (float)(hsv[2] - 0.1);
			color1 = Color.HSVToColor(alpha, hsv);
			// Restoring saved makes the lighter shade a shift from the base, not from the darkened
			// value.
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
		return new int[]{(bgndAlpha << 24) | (color2 & 0x00ffffff), (bgndAlpha << 24) | (bgndColor & 0x00ffffff), (bgndAlpha << 24) | (color1 & 0x00ffffff)};
	}

	/**
	 * Dims behind the window, resolves the colors, builds the layered background, tints sections
	 * and text, and fills in the version string.
	 */
	private void applyStyle() {
		// Get density
		float density = this.getResources().getDisplayMetrics().density;
		// FLAG_DIM_BEHIND must be set for dimAmount to take effect; 0.3 darkens less than the 0.5
		// of the other popups.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Set dim behind window
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.3f;
		getWindow().setAttributes(params);

		// Default text color for the current theme
		int textColor = WidgetProvider3x3.defaultTextColors[WidgetProvider3x3.themeIndex];
		int bgndTrans = 0;
		int strokeTrans = 80;
		// Floor added to the background alpha so the panel stays mostly opaque.
		int minAlpha = 200;

		// Check if full colors is enabled
		if(this.getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE).getBoolean("fullColors", false) || this.getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE).getBoolean("rewardColors", false) || WidgetProvider3x3.themeIndex == 0){
			// Load colors from preferences
			bgndColor = prefs.getInt("bgndColor" + Integer.toString(WidgetProvider3x3.themeIndex), WidgetProvider3x3.defaultBgndColors[prefs.getInt("chosenMode", 0)]);
			// Custom values apply when either unlock flag is set in the app-wide file or
			// themeIndex is 0; the default background is indexed by chosenMode, not by themeIndex.
			bgndTrans = prefs.getInt("bgndTrans" + Integer.toString(WidgetProvider3x3.themeIndex), 0);
			borderColor = prefs.getInt("borderColor" + Integer.toString(WidgetProvider3x3.themeIndex), Color.WHITE);
			textColor = prefs.getInt("textColor" + Integer.toString(WidgetProvider3x3.themeIndex), WidgetProvider3x3.defaultTextColors[WidgetProvider3x3.themeIndex]);
		}else{
			// Use default colors
			bgndColor = WidgetProvider3x3.defaultBgndColors[prefs.getInt("chosenMode", 0)];
			// This path leaves bgndTrans at 0, so the background ends up fully opaque.
			borderColor = Color.WHITE;
		}

		bgndTrans = 100 - bgndTrans;
		int bgndAlpha = (int)Math.round(bgndTrans * 2.55);
		// Adds the floor and caps at 255: transparency 0 gives min(255, 455) = 255, 80 gives 200 +
		// 51 = 251, and 100 gives 200.
		bgndAlpha = Math.min(255, minAlpha + bgndAlpha);
		int[] gradientColors = buildGradientColors(bgndAlpha);

		// Calculate stroke
		strokeTrans = 100 - prefs.getInt("borderTrans" + Integer.toString(WidgetProvider3x3.themeIndex), strokeTrans);
		// Border transparency is read on both paths, defaulting to 80: (100 - 80) × 2.55 = 51, so
		// the stroke gets alpha 0x33 over the border color.
		int strokeAlpha = (int)Math.round(strokeTrans * 2.55);
		int strokeColor = (strokeAlpha << 24) | (borderColor & 0x00ffffff);

		// Set up border paint
		borderPaint.setColor(strokeColor);

		// Create drawable for window
		final GradientDrawable fillDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		fillDrawable.setShape(GradientDrawable.RECTANGLE);
		fillDrawable.setCornerRadius(3 * density);
		// Panel corners of 3dp and a 1dp stroke in the same color as the spacer below.
		fillDrawable.setStroke(Math.round(1 * density), strokeColor);

		// Shadow drawable behind the window
		float[] innerR = new float[] {3 * density, 3 * density, 3 * density, 3 * density, 3 * density, 3 * density, 3 * density, 3 * density};
		ShapeDrawable shadowDrawable = new ShapeDrawable(new RoundRectShape(innerR, null, null));
		shadowDrawable.getPaint().setColor(0x60000000);

		// Add shadow to drawables
		Drawable[] drawables = new Drawable[] {shadowDrawable, fillDrawable};
		final LayerDrawable drawable = new LayerDrawable(drawables);

		// Add insets to drawables
		drawable.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
		// The shadow is offset 1dp at top-left and the panel pulled in 3dp on the right and 4dp at
		// the bottom, leaving the shadow visible along those two edges.
		drawable.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));

		// Apply background
		LinearLayout layout = findViewById(R.id.infoContainer);
		layout.setBackgroundDrawable(drawable);

		// Set background on sections
		int sectionColor = (bgndAlpha << 24) | (bgndColor & 0x00ffffff);
		// Sections get the base color at the floored alpha, without the gradient shading.
		findViewById(R.id.sec0).setBackgroundColor(sectionColor);
		findViewById(R.id.sec1).setBackgroundColor(sectionColor);
		findViewById(R.id.sec2).setBackgroundColor(sectionColor);
		findViewById(R.id.sec3).setBackgroundColor(sectionColor);
		findViewById(R.id.sec4).setBackgroundColor(sectionColor);
		// The spacer uses the stroke color so it matches the border.
		findViewById(R.id.space).setBackgroundColor(strokeColor);

		// Set version text
		String version = "";
		try {
			// If the package lookup fails, version stays empty and the label reads "Version "
			// alone; the failure is reported to Crashlytics.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			try {
				mCrash.recordException(e);
			} catch (Exception f) {}
		}
		versionView.setText("Version " + version);

		// Set text colors
		titleView.setTextColor(textColor);
		versionView.setTextColor(textColor);
		creditsView.setTextColor(textColor);
		linkView.setTextColor(textColor);
		ratingView.setTextColor(textColor);
		privacyView.setTextColor(textColor);
		emailView.setTextColor(textColor);
	}

	/**
	 * Must run after setContentView and before applyStyle: it creates borderPaint and finds the
	 * text views that applyStyle colors.
	 */
	private void initViews() {
		// Get density
		float density = this.getResources().getDisplayMetrics().density;

		// Paint object for stroke
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		// 1dp stroke width in pixels.
		borderPaint.setStrokeWidth(1 * density);

		// TextView objects
		titleView = findViewById(R.id.infoTitle);
		versionView = findViewById(R.id.infoVersion);
		creditsView = findViewById(R.id.infoBy);
		linkView = findViewById(R.id.infoLink);
		ratingView = findViewById(R.id.infoRating);
		privacyView = findViewById(R.id.infoPrivacy);
		emailView = findViewById(R.id.infoEmail);
	}

	public void onClickCancel(View view) {
		// Vibrate if enabled
		if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

		// Close the popup
		finish();
	}

	/**
	 * Opens the Facebook page through ACTION_VIEW, with the tapped view's bounds as the animation
	 * origin on API 16 and later.
	 */
	public void onClickFacebook(View view) {
		// Vibrate if enabled
		if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

		// Create intent to developer page
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-developer"));

		// Start activity and apply scale animation
		if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
			startActivity(intent, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
		else
			startActivity(intent);
	}

	/**
	 * Tries the store app's market: scheme first; if no activity handles it, the
	 * ActivityNotFoundException leads to the same developer page by web URL.
	 */
	public void onClickMore(View view) {
		try {
			// Vibrate if enabled
			if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

			// Create intent to developer page in market
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Example_Developer"));
			// NEW_TASK with MULTIPLE_TASK opens the store in its own task instead of on top of
			// this popup.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

			// Start activity and apply scale animation
			if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
				startActivity(intent, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
			else
				startActivity(intent);
		} catch(ActivityNotFoundException ex) {
			// Create intent to developer page in browser
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example_Developer"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// The browser fallback starts without an animation.
			startActivity(intent);
		}
	}

	/**
	 * Opens the privacy policy page under the same animation rule as the other links.
	 */
	public void onClickPrivacy(View view) {
		// Vibrate if enabled
		if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

		// Create intent to privacy policy page
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer-site.example/calculator-widget-privacy-policy"));

		// Start activity and apply scale animation
		if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
			startActivity(intent, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
		else
			startActivity(intent);
	}

	public void onClickQuestions(View view) {
		// Vibrate if enabled
		if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

		// Create intent to send e-mail
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// The message/rfc822 type limits handlers to apps that take email messages; only the
		// recipient address is filled in.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@widget-maker.example"});

		// Start activity to send e-mail and apply scale animation
		try {
			if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
				startActivity(intent, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
			else
				startActivity(intent);
		} catch(ActivityNotFoundException ex) {
			try {
				mCrash.recordException(ex);
			} catch (Exception j) {}
			// When no email app exists, the exception is reported and a long toast tells the user.
			Toast.makeText(getBaseContext(),"No email client installed.",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same store-then-browser fallback as onClickMore, here for this app's own listing.
	 */
	public void onClickRate(View view) {
		try {
			// Vibrate if enabled
			if(prefs.getBoolean("hapticFeedback", false)) WidgetProvider3x3.performHaptic(this, prefs.getInt("hapticStrength", 0));

			// Create intent to app page in market
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvovo.madcalculator"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

			// Start activity and apply scale animation
			if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
				startActivity(intent, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
			else
				startActivity(intent);
		} catch(ActivityNotFoundException ex) {
			// Create intent to app page in browser
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.syvovo.madcalculator"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set up popup layout
		super.onCreate(savedInstanceState);
		// Requested before setContentView; dimming is set later in applyStyle.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Log crashes
		if(mCrash == null) {
			// Fetched once so later catch blocks can report to it.
			mCrash = FirebaseCrashlytics.getInstance();
		}

		Bundle extras = getIntent().getExtras();

		// Get widgetId from intent
		if(extras != null) {
			// The standard widget id extra wins; otherwise the custom widgetId extra is used,
			// defaulting to -1, as IconApp passes explicitly.
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) widgetId = extras.getInt("widgetId", -1);
		}

		// Get OS SDK version
		sdkVersion = Build.VERSION.SDK_INT;

		// Get preferences
		prefs = this.getSharedPreferences("com.syvovo.madcalculator.preferences" + Integer.toString(widgetId), MODE_PRIVATE);

		// Set layout
		setContentView(R.layout.info);

		// initViews must come first: applyStyle sets borderPaint's color and styles the views that
		// initViews finds.
		initViews();
		applyStyle();
	}
}
