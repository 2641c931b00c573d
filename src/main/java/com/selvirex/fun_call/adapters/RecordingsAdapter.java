/*
 * Shows recordings in rows with the date, answered time, a contact name and photo looked up by
 * number, and a purchase status icon. Each row is inflated once and keeps a ViewHolder as its tag,
 * so later calls for a recycled row only rebind values from the recording at that position.
 */
package com.selvirex.fun_call.adapters;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.objects.CallingContact;
import com.selvirex.fun_call.objects.receive.Recordings;
import com.selvirex.fun_call.utiles.CircularImageView;
import com.selvirex.fun_call.utiles.CommonUtils;

import java.util.ArrayList;

public class RecordingsAdapter extends ArrayAdapter<Recordings.Recording> {

	private Context context;
	private int layoutResId;
	private ArrayList<Recordings.Recording> recordings;

	public RecordingsAdapter(Context context, int layoutResourceId, ArrayList<Recordings.Recording> cellsArray) {
		super(context, layoutResourceId, cellsArray);
		layoutResId = layoutResourceId;
		this.context = context;
		recordings = cellsArray;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		View row = convertView;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation and the findViewById lookups happen only for new rows; a recycled row reads
		// back the holder tagged on it when it was created.
		if(row == null){
			row = inflater.inflate(layoutResId, null);

			holder = new ViewHolder();
			holder.nameView = (TextView)row.findViewById(R.id.tv_record_name);
			holder.imageView = (CircularImageView)row.findViewById(R.id.civ_record_image);
			holder.statusView = (ImageView)row.findViewById(R.id.iv_record_status);
			holder.durationView = (TextView)row.findViewById(R.id.tv_record_duration);
			holder.dateView = (TextView)row.findViewById(R.id.tv_record_date);
			holder.mainLayout = (RelativeLayout)row.findViewById(R.id.tv_record_main);
			row.setTag(holder);
		} else {
			holder = (ViewHolder)row.getTag();
		}

		Recordings.Recording recording = recordings.get(position);

		holder.dateView.setText(CommonUtils.formatDate(recording.start_date));
		holder.durationView.setText(recording.answered_time);

		// find contact name by number
		if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
			// Runs only with READ_CONTACTS granted; without it the name and image are not set
			// here. Only the last 8 characters go to the lookup, so "0123456789" becomes
			// "23456789", and shorter numbers are used whole.
			String number = recording.dialout_num.substring(Math.max(0, recording.dialout_num.length() - 8));
			CallingContact callingContact = CommonUtils.getContactByPhone(context, number);
			// With no contact name found, the raw number is shown and written back into the
			// recording, so the list item keeps the displayed name.
			if(TextUtils.isEmpty(callingContact.name)) 
				callingContact.name = recording.dialout_num;
			recording.dialout_name = callingContact.name;
			holder.nameView.setText(recording.dialout_name);

			// Without a contact image the default round user icon is set, which also replaces any
			// image left by a recycled row.
			if(callingContact.image != null){
				Glide.with(context).load(callingContact.image).into(holder.imageView);
			} else {
				holder.imageView.setImageResource(R.drawable.ic_user_round);
			}
		}

		// icon of status
		if("0".equals(recording.rec_purchased)){    // not paid
		// The constant is compared first, so a null rec_purchased matches no branch; any value
		// other than "0", "1" or "2" leaves the status view as the recycled row had it.
		holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setImageResource(R.drawable.ic_microphone);
			holder.statusView.setBackgroundResource(R.drawable.custom_shape_circle_red);
		} else if("1".equals(recording.rec_purchased)){     // file already bought
		holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setImageResource(R.drawable.ic_v_sign);
			holder.statusView.setBackgroundResource(R.drawable.custom_shape_circle_green);
		} else if("2".equals(recording.rec_purchased)){
		holder.statusView.setVisibility(View.GONE);
		}

		return row;
	}

	private class ViewHolder {
		TextView nameView, durationView, dateView;
		ImageView statusView;
		CircularImageView imageView;
		RelativeLayout mainLayout;
	}

}
