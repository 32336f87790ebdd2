/*
 * Renders chat-list rows from a list of dialogs and a map of bitmaps. Both are held by reference,
 * so any later change the caller makes to them shows up the next time rows are drawn. The photo
 * and the text of a row are matched only through the row's position.
 */
package com.caldetix.ui;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldetix.R;
import com.quickblox.chat.model.QBDialog;

import java.util.List;
import java.util.Map;

/**
 * Rows of the chat list; a row's photo is the bitmap kept under its position as a string.
 */
public class DialogsAdapter extends BaseAdapter {

    private final List<QBDialog> dialogs;
    private final Map<String, Bitmap> images;
    private final LayoutInflater inflater;

    public DialogsAdapter(List<QBDialog> dialogs, Map<String, Bitmap> images, FragmentActivity activity) {
        this.dialogs = dialogs;
        this.images = images;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return dialogs.size();
    }

    @Override
    public Object getItem(int position) {
        return dialogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a dialog if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.dialog_row, parent, false);
        QBDialog dialog = dialogs.get(position);
        // Looked up by the position as a string, for example "3" for the fourth row, so images
        // stay with positions rather than with dialogs.
        Bitmap image = images.get(String.valueOf(position));
        ImageView imageView = (ImageView) row.findViewById(R.id.dialogImage);
        // Both branches set the image, so a recycled row never keeps a previous row's photo.
        if (image != null) {
            imageView.setImageBitmap(image);
        } else {
            imageView.setImageResource(R.drawable.placeholder);
        }
        ((TextView) row.findViewById(R.id.dialogName)).setText(dialog.getName());
        ((TextView) row.findViewById(R.id.dialogLastMessage)).setText(dialog.getLastMessage());
        return row;
    }
}
