/*
 * Binds billing products to rows of a sticky-header list in two sections. getHeaderId returns 1
 * for SKUs starting with "record_" and 0 otherwise, and getHeaderView picks the header title from
 * that id. Rows and headers reuse convertView and inflate only when none is given.
 */
package com.selvirex.fun_call.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.objects.receive.Billing;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Products of the billing screen: description and price per row, under a sticky header for call
 * credit or, for SKUs starting with "record_", recording credit.
 */
public class BillingAdapter extends ArrayAdapter<Billing> implements StickyListHeadersAdapter {

	private final int layoutResId;

	public BillingAdapter(Context context, int layoutResourceId, ArrayList<Billing> billingItems) {
		super(context, layoutResourceId, billingItems);
		layoutResId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
		}
		Billing billing = getItem(position);
		((TextView) row.findViewById(R.id.tv_billing_description)).setText(billing.decription);
		((TextView) row.findViewById(R.id.tv_billing_price)).setText(billing.price);
		return row;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView header = (TextView) convertView;
		if (header == null) {
			header = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.row_billing_header, parent, false);
		}
		// The title follows the id, so the header text and the grouping always agree.
		header.setText(getHeaderId(position) == 1 ? R.string.billing_header_recordings : R.string.billing_header_calls);
		return header;
	}

	@Override
	public long getHeaderId(int position) {
		String sku = getItem(position).sku;
		// A null SKU counts as call credit; e.g. "record_10" gives 1 and "credit_5" gives 0.
		return sku != null && sku.startsWith("record_") ? 1 : 0;
	}
}
