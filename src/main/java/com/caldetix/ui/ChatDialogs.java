/*
 * Shows the user's chat dialogs in two groups: dialogs that already have a last message go into a
 * list with a count, and dialogs without one become tiles in a horizontal strip of new matches.
 * buildListView sorts the dialogs and starts one asynchronous QuickBlox user lookup per dialog.
 * Each lookup fills in a first name and then requests a profile picture through Glide. The list
 * adapter is rebuilt whenever a name or picture arrives. Loading starts from a swipe gesture or
 * from view creation through the activity's loader, and the results come back through
 * onLoadingSuccess or onLoadingFail.
 */
package com.caldetix.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caldetix.MainActivity;
import com.caldetix.R;
import com.caldetix.custom.CustomFragment;
import com.caldetix.utils.Calc;
import com.caldetix.utils.CustomSwipeRefresh;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatDialogs extends CustomFragment {

    private static final String TAG = MainActivity.class.getSimpleName();

    private ListView dialogsListView;
    /**
     * Dialogs that have a last message, in list order; replaced on each rebuild and shrunk when a
     * user lookup fails, so adapter positions follow it.
     */
    List<QBDialog> existingDialogs;
    private ProgressBar progressBar;
    private LinearLayout newMatchesContainer;
    private TextView _newMatchesTextView;
    private TextView _existingMatchesTextView;
    private RelativeLayout rootLayout;
    private MainActivity act;
    private CustomSwipeRefresh swipeContainer;
    /**
     * Rounded profile bitmaps for the list, keyed by row position as a decimal string, e.g. "0"
     * for the first row; cleared on every rebuild.
     */
    private Map<String, Bitmap> imageData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_dialogs, null);

        dialogsListView = (ListView) v.findViewById(R.id.roomsList);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        newMatchesContainer = (LinearLayout) v.findViewById(R.id.new_matches_container);
        newMatchesContainer.removeAllViews();
        existingDialogs = new ArrayList<>();
        act = (MainActivity) getActivity();
        _newMatchesTextView = (TextView) v.findViewById(R.id.new_matches_text);
        _existingMatchesTextView = (TextView) v.findViewById(R.id.existing_matches_text);

        rootLayout = (RelativeLayout) v.findViewById(R.id.rootLayout);
        swipeContainer = (CustomSwipeRefresh) v.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload the chat dialogs
                getDialogs();
            }

        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        imageData = new HashMap<String, Bitmap>();
        // When the activity already has dialogs cached they are shown at once, and getDialogs
        // still requests a fresh load, so the list is then built twice.
        ArrayList<QBDialog> cachedDialogs = act.getChatDialogs();
        if (cachedDialogs != null) {
            buildListView(cachedDialogs);
        }
        getDialogs();
        return v;
    }

    @Override
    public void onPause() {
        ((MainActivity)getActivity()).clearChatDialogsRef();
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs the visibility change; nothing is loaded or refreshed here.
        if (isVisibleToUser) {
            Log.d("DEBUG", "onResume of visible");
        } else{
            Log.d("DEBUG", "onResume of  not visible");
        }


    }

    private void getDialogs() {
        // Skips posting the spinner when the swipe gesture has already started it;
        // onLoadingSuccess and onLoadingFail below both stop it.
        if (!swipeContainer.isRefreshing())
            setRefreshing(swipeContainer, true);
        // Hands this fragment to the activity's loader.
        act.loadChatDialogs(this);
    }

    public void onLoadingSuccess(ArrayList<QBDialog>dialogs) {
        swipeContainer.setRefreshing(false);
        buildListView(dialogs);
    }

    public void onLoadingFail() {
        swipeContainer.setRefreshing(false);
    }

    public static void setRefreshing(final SwipeRefreshLayout swipeRefreshLayout, boolean refreshing) {
        // The change is posted to the view's message queue instead of applied directly, which lets
        // it be called from onCreateView before the view is laid out.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    public void buildListView(List<QBDialog> dialogs) {
        // Every rebuild starts from empty state: a fresh list, no cached images and no tiles, so
        // repeated loads do not duplicate entries.
        existingDialogs = new ArrayList<>();
        imageData.clear();
        newMatchesContainer.removeAllViews();
        View newMatch;
        int newCount = 0;
        int existCount = 0;
        DialogsAdapter adapter;

        for (int i = 0; i < dialogs.size(); i++) {
            final QBDialog dialog = dialogs.get(i);
            // Only dialogs with more than one occupant are counted or shown. A non-empty last
            // message sends the dialog to the list; a null or empty one makes a tile. Example: A(2
            // occupants, "hi"), B(2, null), C(1) gives existCount 1, newCount 1, and C is skipped.
            if (dialog.getOccupants().size() > 1) {
                if (dialog.getLastMessage() != null && dialog.getLastMessage().length() > 0) {
                    existCount++;
                    existingDialogs.add(dialog);

                    // Look up the first occupant other than the current user
                    for (int occupant : dialog.getOccupants()) {
                        if (occupant == act.app.getCurrentQBUser().getId())
                            continue;
                        // sectionId 1 marks a list row, so no view is passed. The break limits
                        // each dialog to a single lookup.
                        getQBUserByID(occupant,1,null, existCount, dialog);
                        break;
                    }
                } else {
                    newCount++;

                    for (int occupant : dialog.getOccupants()) {
                        if (occupant == act.app.getCurrentQBUser().getId()) continue;
                            // The tile starts blank; its name and picture are filled in later
                            // through the ids set in newMatchView.
                            newMatch = newMatchView("", "", dialog.getDialogId());
                            newMatch.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectChatDialog(dialog);
                                }
                            });


                        newMatchesContainer.addView(newMatch);
                        getQBUserByID(occupant, 0, newMatch, newCount, dialog);
                        break;
                    }

                }
            }
        }
        // These are starting values; onError decrements them by parsing this text back.
        _newMatchesTextView.setText("" + newCount);
        _existingMatchesTextView.setText("" + existCount);
        Log.d("ChatDialogs", "NewCount:" + newCount + " ExistCount:" + existCount);
        // Rows are shown before any names arrive, and each lookup result replaces this adapter.
        adapter = new DialogsAdapter(existingDialogs, imageData, getActivity());
        dialogsListView.setAdapter(adapter);
        dialogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QBDialog selectedDialog = (QBDialog) adapter.getItem(position);
                selectChatDialog(selectedDialog);
            }
        });
    }

    private void selectChatDialog(QBDialog dialog) {
        MainActivity mainActivity = (MainActivity) getActivity();
        // Tiles and list rows both open the chat through this path.
        ChatDialogFragment.createAndShow(mainActivity, dialog);
    }

    /**
     * sectionId 0 fills the given new-match tile; any other value updates the dialog's row in
     * existingDialogs, found by the dialog itself since failed lookups remove rows, and takes no view.
     */
    private void getQBUserByID(int id, final int sectionId, final View view, final int index, final QBDialog dialog) {
        // The lookup is asynchronous, so results for different dialogs can arrive in any order
        // after buildListView has returned.
        QBUsers.getUser(id, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                // Show the user's first name, then request the profile picture.

                if (sectionId == 0) {
                    // Only the first word of the full name is shown, e.g. "Ann Lee" becomes "Ann";
                    // a null name shows "No Name".
                    String fullName = qbUser.getFullName();
                    ((TextView) view.findViewById(R.id.new_match_text))
                            .setText(fullName != null ? fullName.split(" ")[0] : "No Name");
                } else {
                    DialogsAdapter a;
                    if (qbUser.getFullName() != null) {
                        // The name is set on the dialog object itself, which is the item the
                        // adapter shows for that row.
                        dialog.setName(qbUser.getFullName().split(" ")[0]);
                    } else dialog.setName("No Name");
                    // A new adapter is set for each result so the list redraws with the updated
                    // name.
                    a = new DialogsAdapter(existingDialogs, imageData, getActivity());
                    dialogsListView.setAdapter(a);
                    a.notifyDataSetChanged();
                }
                // For the list section this passes the row's current position, which becomes the
                // imageData key.
                downloadFBPhoto(view, qbUser.getFacebookId(), sectionId, existingDialogs.indexOf(dialog));
            }

            @Override
            public void onError(List<String> list) {
                if (sectionId == 0) {

                    // The tile is hidden but stays in the container.
                    view.setVisibility(View.GONE);
                    // Lowers the shown count by reading the number back from the text, e.g. 3
                    // becomes 2; the text must still hold a plain integer.
                    int oldNewCount = Integer.parseInt(_newMatchesTextView.getText().toString());
                    _newMatchesTextView.setText("" + (oldNewCount - 1));
                } else {
                    int oldExistCount = Integer.parseInt(_existingMatchesTextView.getText().toString());
                    _existingMatchesTextView.setText("" + (oldExistCount - 1));
                    // The row is removed by object rather than by position, because earlier
                    // failures may already have shifted positions.
                    existingDialogs.remove(dialog);
                    DialogsAdapter a = new DialogsAdapter(existingDialogs, imageData, getActivity());
                    dialogsListView.setAdapter(a);
                    a.notifyDataSetChanged();
                }
                // In both branches the activity is then asked to delete the dialog whose user
                // could not be fetched.
                act.deleteDialog(dialog);
            }

        });
    }


    private void downloadFBPhoto(View v, String fbId, int sectionId, int index) {
        // The picture URL is built from the user's Facebook id.
        String u = "http://graph.facebook.com/" + fbId + "/picture?type=normal";
        // Glide.with(this) ties the request to this fragment's lifecycle; the bitmap arrives later
        // in onResourceReady.
        Glide.with(this)
                .asBitmap()
                .load(u)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        fbPhotoDL(resource, v, sectionId, index);
                    }
                });
    }

    private void fbPhotoDL(Bitmap b, View v, int sectionId, int index) {
        // Nothing is drawn when no bitmap was delivered.
        if (b != null) {
            // Only non-square bitmaps pass through centreCropBitmap; square ones go straight to
            // corner rounding.
            if (b.getHeight() != b.getWidth())
                b = Calc.centreCropBitmap(b);
            b = Calc.getRoundedCornerBitmap(b);
            if (sectionId == 0) {
                ((ImageView) v.findViewById(R.id.new_match_img)).setImageBitmap(b);
            } else {
                // The bitmap is stored under the row position taken when the lookup succeeded, and
                // the adapter is rebuilt so the row shows it.
                imageData.put(""+index, b);
                DialogsAdapter a = new DialogsAdapter(existingDialogs, imageData, getActivity());
                dialogsListView.setAdapter(a);
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a new-match tile in code and returns it unattached. The ids new_match_img and
     * new_match_text are what getQBUserByID and fbPhotoDL look up to fill the tile in later.
     */
    public View newMatchView(String name, String imgUrl, String chatId) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new RelativeLayout.LayoutParams
                ((int) Calc.convertDpToPixel(108), (int) Calc.convertDpToPixel(116)));
        ImageView imgView = new ImageView(getActivity());
        imgView.setLayoutParams(new RelativeLayout.LayoutParams
                ((int) Calc.convertDpToPixel(100), (int) Calc.convertDpToPixel(100)));
        imgView.setId(R.id.new_match_img);
        // A 20dp round indicator button pinned to the right edge and centred vertically over the
        // image.
        Button indicator = new Button(getActivity());
        indicator.setLayoutParams(new RelativeLayout.LayoutParams
                ((int) Calc.convertDpToPixel(20), (int) Calc.convertDpToPixel(20)));
        indicator.setTextColor(Color.WHITE);
        indicator.setBackgroundResource(com.caldetix.R.drawable.circle_button_bordered);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        indicator.setLayoutParams(params);

        // Wraps the name so it can sit at the bottom centre of the tile.
        RelativeLayout nameContainer = new RelativeLayout(getActivity());
        nameContainer.setLayoutParams(new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) nameContainer.getLayoutParams();
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        nameContainer.setLayoutParams(params1);

        TextView nameText = new TextView(getActivity());
        nameText.setLayoutParams(new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) nameText.getLayoutParams();
        // A 9dp right margin on the name inside its container.
        p.setMargins(0, 0, (int) Calc.convertDpToPixel(9), 0);
        nameText.setLayoutParams(p);
        nameText.setText(name);
        nameText.setId(R.id.new_match_text);
        root.addView(imgView);
        root.addView(indicator);
        nameContainer.addView(nameText);
        root.addView(nameContainer);

        return root;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

    }

}
