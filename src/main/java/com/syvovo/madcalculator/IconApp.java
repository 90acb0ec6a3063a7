/*
 * Launcher-icon popup: a dimmed, title-less window with a fixed blue-gray gradient panel and a
 * drop shadow, plus buttons to open the info screen or close. onCreate builds the whole background
 * once, and the two click handlers only start Info or finish.
 */
package com.syvovo.madcalculator;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class IconApp extends AppCompatActivity {
	/**
	 * Obtained in onCreate, and only while still null.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Passes -1 as widgetId because no widget is involved, so Info falls back to that extra and
	 * reads the preference file suffixed with -1.
	 */
	public void onClickInfo(View view) {
		// Intent to Info activity
		Intent intent = new Intent(IconApp.this, Info.class);
		intent.putExtra("widgetId", -1);

		// Start activity
		startActivity(intent, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set up window
		super.onCreate(savedInstanceState);

		// Get Firebase analytics instance
		if(mFirebaseAnalytics == null) mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Must precede setContentView; dimAmount 0.5 half-darkens what lies behind the popup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);

		// Set layout
		setContentView(R.layout.icon_app);

		// Set up window background based on density
		float density = this.getResources().getDisplayMetrics().density;
		// Eight radii, one x/y pair per corner, all 3dp, for the shadow's rounded shape.
		float[] innerR = new float[]{3 * density, 3 * density, 3 * density, 3 * density, 3 * density, 3 * density, 3 * density, 3 * density};
		int bgndColor = 0xFF35586F;
		// The gradient runs left to right from the base color into two slightly darker shades.
		int[] gradientColors = {bgndColor, 0xFF32556D, 0xFF29526A};

		// Create drawable for window
		final GradientDrawable fillDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		fillDrawable.setShape(GradientDrawable.RECTANGLE);
		fillDrawable.setCornerRadius(3 * density);
		fillDrawable.setStroke(Math.round(1 * density), Color.WHITE);

		// Shadow drawable behind the window
		ShapeDrawable shadowDrawable = new ShapeDrawable(new RoundRectShape(innerR, null, null));
		// Translucent black fill for the shadow layer.
		shadowDrawable.getPaint().setColor(0x60000000);

		// Add shadow to drawables
		Drawable[] drawables = new Drawable[] {shadowDrawable, fillDrawable};
		final LayerDrawable drawable = new LayerDrawable(drawables);

		// Add insets to drawables
		drawable.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
		// The shadow is inset 1dp at top and left and the panel 3dp at right and 4dp at bottom, so
		// only the shadow reaches the right and bottom edges, leaving bands 3dp and 4dp wide.
		drawable.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));

		// Apply background
		LinearLayout layout = findViewById(R.id.icon_app_container);
		layout.setBackgroundDrawable(drawable);
	}

	public void onClickCancel(View view) {
		// Close the popup
		finish();
	}
}
