/*
 * Handles OK on the battery notice from StartFeature: a ticked checkbox stores BatteryNotice as 1
 * so the notice is skipped later, then it dismisses the dialog and starts the rescan-and-play
 * flow.
 */
package com.priravel.dvdplayer;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.priravel.util.Env;

class BatteryNoticeClickListener implements View.OnClickListener {

    final ActivityPrepareUSB activity;
    final CheckBox checkBox;
    final Dialog dialog;

    BatteryNoticeClickListener(ActivityPrepareUSB act, CheckBox box, Dialog dlg) {
        activity = act;
        checkBox = box;
        dialog = dlg;
    }

    @Override
    public void onClick(View view) {

        if (checkBox.isChecked()) {
            Env.setRegInt(activity, "BatteryNotice", 1);
        }

        dialog.dismiss();

        activity.InitUI(false);
        activity.mGoState = ActivityPrepareUSB.ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
        activity.mMsgHandler.postDelayed(activity.mLauncher, 0);
    }
}
