package com.caldetix.custom;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the app's fragments, which handle their views' clicks in onClick.
 */
public class CustomFragment extends Fragment implements View.OnClickListener {

    public View setTouchNClick(View v) {
        v.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
    }
}
