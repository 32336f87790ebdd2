/*
 * Draws one label per string in rows. The selected index is bold on grey and every other row is
 * normal on a transparent background. setSelection stores the index and redraws the visible rows.
 */
package com.caldetix.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldetix.MainActivity;
import com.caldetix.R;

/**
 * Rows of the drawer (Home, Chat, Profile, Settings, Logout); the selected row is bold on a grey
 * background.
 */
public class LeftNavAdapter extends BaseAdapter {

    private final MainActivity activity;
    private final String[] rows;
    /**
     * -1 matches no position, so nothing is highlighted until setSelection is called.
     */
    private int selection = -1;

    public LeftNavAdapter(MainActivity activity, String[] rows) {
        this.activity = activity;
        this.rows = rows;
    }

    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public Object getItem(int position) {
        return rows[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.left_nav_item, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.navLabel);
        label.setText(rows[position]);

        boolean selected = position == selection;
        // Both styles are set in each call, so a recycled row does not keep the bold text or grey
        // background of another row.
        label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        convertView.setBackgroundColor(selected ? activity.getResources().getColor(R.color.gray) : Color.TRANSPARENT);
        return convertView;
    }
}
