package com.selvirex.fun_call.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvirex.fun_call.R;

import java.util.ArrayList;

/**
 * Rows of the permissions a popup asks for. Each item is the string resource id of one
 * permission's explanation, shown as the row's text.
 */
public class PermissionAdapter extends ArrayAdapter<Integer> {

    private final int layoutResId;

    public PermissionAdapter(Context context, int layoutResourceId, ArrayList<Integer> permissions) {
        super(context, layoutResourceId, permissions);
        layoutResId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }
        ((TextView) row.findViewById(R.id.tv_permission_text)).setText(getItem(position));
        return row;
    }
}
