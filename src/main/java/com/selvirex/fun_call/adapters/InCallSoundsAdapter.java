/*
 * Feeds a list of InCallSounds to an adapter view, with one cell per sound showing its text field.
 * The list is kept by reference, so the count and order are those of the list passed in.
 */
package com.selvirex.fun_call.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.objects.InCallSounds;

import java.util.ArrayList;

public class InCallSoundsAdapter extends BaseAdapter{

    private Context context;
    private final ArrayList<InCallSounds> sounds;

    public InCallSoundsAdapter(Context context, ArrayList<InCallSounds> sounds) {
        this.context = context;
        this.sounds = sounds;
    }

    @Override
    public int getCount() {
        return sounds.size();
    }

    @Override
    public Object getItem(int i) {
        return sounds.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell sounds apart and only positions can.
        return 0;
    }

    @Override
    public View getView(int i, View v, ViewGroup vg) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View gridView;
        // A recycled view is reused as is; only a null one is inflated from cell_in_call_sounds.
        if (v == null) {
            gridView = inflater.inflate(R.layout.cell_in_call_sounds, null);
        } else {
            gridView = v;
        }

        // bind the text on new and recycled cells alike
        TextView textView = (TextView) gridView
                .findViewById(R.id.cell_tv);

        textView.setText(sounds.get(i).text);

        return gridView;
    }
}
