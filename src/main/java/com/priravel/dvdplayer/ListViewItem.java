/*
 * Immutable row data read directly by ListItemAdapter: a name, a drawable resource id and a detail
 * text.
 */
package com.priravel.dvdplayer;

public class ListViewItem {

    final String mName;
    final int mImageId;
    final String mDetail;

    public ListViewItem(String name, int imageId, String detail) {
        mName = name;
        mImageId = imageId;
        mDetail = detail;
    }
}
