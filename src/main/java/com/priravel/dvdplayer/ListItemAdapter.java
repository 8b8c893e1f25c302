/*
 * Binds ListViewItem entries to rows of the given layout, filling item_name, item_image and
 * item_detail. Rows the list hands back are reused rather than inflated again.
 */
package com.priravel.dvdplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravel.hldsusb4tv.R;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ListViewItem> {

    private final int mLayoutId;

    public ListItemAdapter(Context context, int layoutId, List<ListViewItem> items) {
        super(context, layoutId, items);
        mLayoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
        ListViewItem item = getItem(position);
        ((TextView) view.findViewById(R.id.item_name)).setText(item.mName);
        ((ImageView) view.findViewById(R.id.item_image)).setImageResource(item.mImageId);
        ((TextView) view.findViewById(R.id.item_detail)).setText(item.mDetail);
        return view;
    }
}
