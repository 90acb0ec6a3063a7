/*
 * Lets the base ArrayAdapter inflate or reuse each row as a TextView. It then replaces the row's
 * text with the code at the item's index in currencyCodes. Colour and the alternating shade come
 * from the widget's shared static fields.
 */
package com.syvovo.madcalculator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists currencies by their index in WidgetProvider3x3.currencyCodes, showing each code.
 */
public class CurrencyIconAdapter extends ArrayAdapter<Integer> {

	public CurrencyIconAdapter(Context context, Integer[] currencies) {
		super(context, R.layout.user_click_picker_frequency, currencies);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// Each item is an index into currencyCodes, not a position in the list.
		row.setText(WidgetProvider3x3.currencyCodes[getItem(position)]);
		row.setTextColor(WidgetProvider3x3.textColor);
		row.setBackgroundColor(WidgetProvider3x3.rowColors[position % 2]);
		return row;
	}
}
