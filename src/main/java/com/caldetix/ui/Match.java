/*
 * Reads the current opponent from MainActivity once, when the view is created. The text therefore
 * does not change until the view is created again.
 */
package com.caldetix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldetix.MainActivity;
import com.caldetix.R;
import com.caldetix.utils.DataManger;
import com.quickblox.users.model.QBUser;

/**
 * "Your Match": the current opponent's first name and age, written as MainFragment writes them
 * on the call screen.
 */
public class Match extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.match, container, false);
        TextView matchName = (TextView) v.findViewById(R.id.matchName);

        QBUser opponent = ((MainActivity) getActivity()).getCurrentOpponent();
        if (opponent != null) {
            String age = DataManger.getAgeFromCustomData(opponent.getCustomData());
            // Uses the first word of the full name; for example "Ana Ruiz" with age "25" shows
            // "Ana, 25".
            matchName.setText(opponent.getFullName().split(" ")[0] + ", " + age);
        } else {
            matchName.setText("No match yet");
        }

        return v;
    }
}
