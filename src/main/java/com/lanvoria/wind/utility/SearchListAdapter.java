/*
 * Holds the last published list of addresses and serves it to the drop-down through the adapter
 * methods. The filter runs performFiltering on a worker thread, which blocks on a latch until the
 * Geocoder's listener answers. publishResults then swaps in the new list on the thread that asked
 * for filtering and notifies the view. mTyping is volatile because the UI sets it while the filter
 * thread reads it.
 */
package com.lanvoria.wind.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The search bar's drop-down: the addresses that Android's Geocoder finds for the text, one row an
 * address line. While the user types (SetTyping(true)) the filter looks nothing up.
 */
public class SearchListAdapter extends BaseAdapter implements Filterable {

	private final Context mContext;
	private final Geocoder mGeocoder;
	private List<Address> mAddresses = new ArrayList<Address>();
	private volatile boolean mTyping = false;
	private Handler mHandler = null;

	public SearchListAdapter(Context context) {
		mContext = context;
		mGeocoder = new Geocoder(context);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void SetTyping(boolean typing) {
		mTyping = typing;
	}

	public int GetLatitudeE6(Address address) {
		// Degrees times a million, cut toward zero by the cast: 37.5 gives 37500000, and
		// -0.0000015 gives -1, not -2.
		return (int) (address.getLatitude() * 1E6);
	}

	public int GetLongitudeE6(Address address) {
		return (int) (address.getLongitude() * 1E6);
	}

	@Override
	public int getCount() {
		return mAddresses.size();
	}

	@Override
	public Object getItem(int position) {
		return mAddresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused convertView is cast straight to TextView, which holds because
		// simple_dropdown_item_1line has a TextView as its root.
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
		row.setText(mAddresses.get(position).getAddressLine(0));
		return row;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	private final Filter mFilter = new Filter() {

		// This runs on the filter's own thread, so it waits there for the geocoder's answer.
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// While the user types, or with null text, values stay null, so publishResults keeps
			// the current list instead of clearing it.
			if (!mTyping && constraint != null) {
				final List<Address> found = new ArrayList<Address>();
				final CountDownLatch answered = new CountDownLatch(1);
				// Asks for at most 5 addresses; this form answers through the listener instead of
				// returning, so the latch carries the answer back to this thread.
				mGeocoder.getFromLocationName(constraint.toString(), 5, new Geocoder.GeocodeListener() {

					@Override
					public void onGeocode(List<Address> addresses) {
						found.addAll(addresses);
						answered.countDown();
					}

					@Override
					public void onError(String errorMessage) {
						// An error still releases the latch with found empty, so the drop-down is
						// cleared rather than kept.
						answered.countDown();
					}
				});
				try {
					// Blocks only the filter thread, never the UI thread, until one of the two
					// callbacks counts down.
					answered.await();
				} catch (InterruptedException e) {
					// Returns with null values, which publishResults treats like no lookup at all.
					return results;
				}
				results.values = found;
				results.count = found.size();
			}
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Only a lookup that ran sets values, even to an empty list.
			if (results.values != null) {
				mAddresses = (List<Address>) results.values;
				notifyDataSetChanged();
			}
		}
	};
}
