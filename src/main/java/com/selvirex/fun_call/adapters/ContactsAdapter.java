package com.selvirex.fun_call.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.objects.Contact;

import java.util.ArrayList;

/**
 * List adapter for the SMS share contacts. Each row shows the contact's photo, name and number,
 * and a check mark for its selected state. The list is held by reference, so selection changes
 * appear after notifyDataSetChanged.
 */
public class ContactsAdapter extends ArrayAdapter<Contact> {

    private final int layoutResId;

    public ContactsAdapter(Context context, int layoutResourceId, ArrayList<Contact> contacts) {
        super(context, layoutResourceId, contacts);
        layoutResId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }

        Contact contact = getItem(position);
        CheckedTextView nameView = (CheckedTextView) row.findViewById(R.id.ctv_contact_name);
        TextView numberView = (TextView) row.findViewById(R.id.tv_contact_number);
        ImageView imageView = (ImageView) row.findViewById(R.id.iv_contact_image);

        nameView.setText(contact.name);
        nameView.setChecked(contact.selected);
        numberView.setText(contact.phone_number);
        if (contact.photo_uri != null) {
            Glide.with(getContext()).load(contact.photo_uri).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_user_round);
        }
        return row;
    }
}
