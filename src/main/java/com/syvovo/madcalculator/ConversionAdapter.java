/*
 * Binds each row of the schedule list. The string item becomes the row number, and the four
 * amounts come from WidgetProvider3x3.dataRows at the position plus one. A row view passed back
 * for reuse is used instead of inflating a new one. Text size and colour, and the two row shades,
 * come from the constructor.
 */
package com.syvovo.madcalculator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Draws the rows of the loan schedule: the payment number, then the payment, interest, principal
 * and balance of WidgetProvider3x3.dataRows, with alternating row shading.
 */
public class ConversionAdapter extends ArrayAdapter<String> {
	/**
	 * Holds the view ids in the order of each dataRows entry: payment, interest, principal,
	 * balance. Index i of this array shows amounts[i].
	 */
	private static final int[] COLUMNS = {R.id.rowPayment, R.id.rowInterest, R.id.rowPrincipal, R.id.rowBalance};
	private final float textSize;
	private final int textColor;
	private final int[] rowColors;

	public ConversionAdapter(Context context, String[] values, float textSize, int textColor, int[] rowColors) {
		super(context, R.layout.conversion_row, values);
		this.textSize = textSize;
		this.textColor = textColor;
		this.rowColors = rowColors;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.conversion_row, parent, false);
		TextView number = row.findViewById(R.id.rowNumber);
		number.setText(getItem(position));
		number.setTextColor(textColor);
		number.setTextSize(textSize);
		// Entry 0 of dataRows is the opening balance, so list position 0 shows schedule entry 1.
		double[] amounts = WidgetProvider3x3.dataRows[position + 1];
		for (int i = 0; i < COLUMNS.length; i++) {
			TextView column = row.findViewById(COLUMNS[i]);
			column.setText(WidgetProvider3x3.numberFormat.format(amounts[i]));
			column.setTextColor(textColor);
			column.setTextSize(textSize);
		}
		// Even positions take rowColors[0] and odd positions take rowColors[1]. Two entries are
		// enough for this.
		row.setBackgroundColor(rowColors[position % 2]);
		return row;
	}
}
