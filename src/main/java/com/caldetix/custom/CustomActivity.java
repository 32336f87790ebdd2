package com.caldetix.custom;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.caldetix.R;

/**
 * Base of the app's activities: every screen shows the chat and report items of R.menu.main.
 */
public class CustomActivity extends FragmentActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}
