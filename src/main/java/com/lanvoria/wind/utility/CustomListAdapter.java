/*
 * Null rows load the string-array arrayId; any non-null rows leave arrayId unread, so its value
 * then doesn't matter, even 0.
 */
package com.lanvoria.wind.utility;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The rows of a list dialog, one TextView each: the rows given, or else the string-array arrayId.
 */
public class CustomListAdapter extends ArrayAdapter<String> {

	public CustomListAdapter(Context context, String[] rows, int arrayId) {
		super(context, android.R.layout.simple_list_item_1,
				rows != null ? rows : context.getResources().getStringArray(arrayId));
	}
}
