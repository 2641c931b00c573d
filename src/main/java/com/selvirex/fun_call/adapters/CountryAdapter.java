package com.selvirex.fun_call.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirex.fun_call.R;

import java.util.Locale;

/**
 * Spinner adapter over the countryCodes entries ("dialCode,CC"). Items stay the entry strings, so
 * the selected item splits on its comma; rows show the country's flag, name and dial code. The flag
 * of country CC is the drawable flag_cc.
 */
public class CountryAdapter extends ArrayAdapter<String> {

    public CountryAdapter(Context context, String[] countryCodes) {
        super(context, R.layout.row_country_spinner, countryCodes);
    }

    /** Two-letter country code of the entry, lower case, e.g. "us". */
    public String getCountryCode(int position) {
        return getItem(position).split(",")[1].trim().toLowerCase(Locale.ENGLISH);
    }

    /** Flag drawable of the entry's country, or 0 when there is none. */
    public int getFlagResId(int position) {
        return getContext().getResources().getIdentifier("flag_" + getCountryCode(position),
                "drawable", getContext().getPackageName());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }

    private View bindRow(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.row_country_spinner, parent, false);
        }
        String dialCode = getItem(position).split(",")[0].trim();
        String country = new Locale("", getCountryCode(position)).getDisplayCountry(Locale.ENGLISH);
        ((TextView) row.findViewById(R.id.tv_country_name)).setText(country + " (+" + dialCode + ")");
        int flag = getFlagResId(position);
        ImageView flagView = (ImageView) row.findViewById(R.id.iv_country_flag);
        if (flag > 0) flagView.setImageResource(flag);
        else flagView.setImageDrawable(null);
        return row;
    }
}
