// Stand-in for the Google+ +1 button (play-services-plus), which no registry serves: a plain
// button that, once given a URL and a request code, opens the URL for result when tapped.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button implements View.OnClickListener {

    private String url;
    private int requestCode;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
        setOnClickListener(this);
    }

    /** Sets the URL to +1 and the request code its activity result comes back with. */
    public void initialize(String url, int requestCode) {
        this.url = url;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        if (url == null || !(getContext() instanceof Activity)) return;
        ((Activity) getContext()).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
    }
}
