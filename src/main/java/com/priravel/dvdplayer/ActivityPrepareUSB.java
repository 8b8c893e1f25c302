/*
 * Runs the start-up flow for a USB DVD drive. It checks attached USB devices against an allow-list
 * read from an XML resource, asks for USB permission, probes each permitted device through a
 * JIDVDMedia backend, and passes the first usable drive to SDLActivity for playback. Control is a
 * state machine: mGoState names the next step, and mLauncher, posted on mMsgHandler, runs that
 * step, which sets the following state and posts again. MediaUSBTask fills mOtgDriveList in the
 * background, a worker thread probes the disc and bookmark, and a receiver active from onResume to
 * onPause rescans on attach or relists on detach.
 */
package com.priravel.dvdplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priravel.hldsusb4tv.R;
import com.priravel.uiwidget.SmiLinkTextView;
import com.priravel.util.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.libsdl.app.SDLActivity;
import org.xmlpull.v1.XmlPullParser;

public class ActivityPrepareUSB extends ActivityMainLite{

    /**
     * Static so it outlives one instance: -1 means no live instance, otherwise it holds the
     * hashCode of the one instance allowed through onCreate, and only that instance resets it in
     * onDestroy.
     */
    private static int mHashCode = -1;
    MyImageButton mRescan;
    /**
     * Drives found by the last scan, each a map with DEVICE_NAME and DEVICE_URL; DEVICE_URL is
     * mProtocal followed by the USB device name, and attach, detach and resume logic match devices
     * to entries by substring search in it.
     */
    private ArrayList<HashMap<String, String>> mOtgDriveList = new ArrayList<HashMap<String, String>>();
    /**
     * Vendor/product id pairs from the usb-device elements of the device filter XML; any device
     * not listed here is ignored by every check in this class.
     */
    private Vector<Pair<Integer, Integer>> mVendorAndProductId = new Vector<Pair<Integer, Integer>>();
    /**
     * model-name values from the same XML, used by IsSupportedDeviceByName to filter drives by the
     * name the backend reports.
     */
    ArrayList<String> supportedDeviceList = new ArrayList<>();

    private final static String DEVICE_NAME = "DEVICE_NAME";
    private final static String DEVICE_URL = "DEVICE_URL";
    private final static String ICON_IMAGE = "ICON_IMAGE";

    private BroadcastReceiver mUsbReceiver = null;
    private final String mTag = "ActUSB";
    /**
     * Prefix returned by the backend for GET_MEDIA_PROTOCAL, read once in onCreate and prepended
     * to device names to build drive URLs.
     */
    private String mProtocal = null;
    private JIDVDMedia mDVDMedia = null;
    private PackageInfo                 m_PackageInfo = null;
    private int mMaxHeight = 0;
    private SwipeRefreshLayout mSwipeLayout = null;
    private FrameLayout mFrameLayout = null;
    /**
     * Starts at LOGO_VIEW, so the first launcher run, posted 4 s after onCreate, calls
     * StartFeature; while it stays LOGO_VIEW, onResume and onPause skip device checks and the
     * receiver.
     */
    ScanStatus mGoState = ScanStatus.LOGO_VIEW;
    ProgressDialog scanProgressDialog;
    private MediaUSBTask mScanTask = null;
    /**
     * Media URL of the chosen drive from GET_MEDIA_URL; reset to null at each list or select step
     * and set only when AutoSelectServers succeeds.
     */
    private String mServerIP = null;

    private List<ListViewItem>   mItemList      = new ArrayList<ListViewItem>();

    enum DiscStatus {
        NO_DISC,
        DISC_NOT_DVD,
        DVD_VIDEO
    }

    /**
     * Written on the worker thread in __lockDisc together with the two fields below, and read by
     * __checkBookmark and later steps only after that thread posts CHECK_BOOKMARK.
     */
    private DiscStatus mDiscStatus = DiscStatus.NO_DISC;
    private String mBookmarkPath = null;
    private boolean mIsBookmarkExist = false;

    /**
     * Set to 0 on a successful list or a permitted attach and to 1 on a detach; this class never
     * reads it.
     */
    private int                         mRetryTimes = 0;

    /**
     * Linear search; item.first == nVendorId unboxes the Integer, so values are compared, not
     * references. An empty list, as left by a failed parse, rejects every device.
     */
    private boolean IsSupportedDevice(int nVendorId, int nProductId) {
        boolean supported = false;
        for (Pair<Integer, Integer> item : mVendorAndProductId) {
            if (item.first == nVendorId && item.second == nProductId) {
                supported = true;
                break;
            }
        }
        if (!supported) {
            Log.d("Hlds usb", "IsSupportedDevice nVendorId:" + nVendorId + ",nProductId:" + nProductId + " is not supported");
            return false;
        }
        return true;
    }

    /**
     * Substring match against each model-name: a reported name "X ABC-123" passes if the list
     * holds "ABC". An empty list rejects every drive, and deviceName must not be null.
     */
    private boolean IsSupportedDeviceByName(String deviceName) {

        boolean supported = false;
        for (String item : supportedDeviceList) {

            if (deviceName.contains(item)) {
                supported = true;
                break;
            }
        }
        if (!supported) {
            Log.d("Hlds usb", "IsSupportedDevice nVendorId:" + deviceName + " is not supported");
            return false;
        }
        return true;
    }

    /**
     * One ProgressDialog is created lazily and reused. Its showing state also matters elsewhere:
     * the attach receiver ignores new devices while it is visible.
     */
    private void __showProgressDialog(final boolean showProgress) {

        if (scanProgressDialog == null) {
            scanProgressDialog = new ProgressDialog(this);
        }

        if (showProgress) {
            scanProgressDialog.setMessage(getString(R.string.search4ServersMsg));
            scanProgressDialog.setCancelable(false);
            scanProgressDialog.setCanceledOnTouchOutside(false);
            scanProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            scanProgressDialog.show();
        } else {
            scanProgressDialog.dismiss();
        }
    }

    /**
     * Converts one scan result into the map form kept in mOtgDriveList; ICON_IMAGE is not filled
     * here.
     */
    private void InsertArrayList(final ArrayList<HashMap<String, String>> list,
                                 final String devicename, final String deviceurl) {
        final HashMap<String,String > temp = new HashMap<String,String >();
        temp.put(DEVICE_NAME, devicename);
        temp.put(DEVICE_URL, deviceurl);
        list.add(temp);
    }

    /**
     * Measures every adapter row with an unspecified width and a zero height spec (zero is
     * UNSPECIFIED mode), adds the dividers between rows, caps at maxHeight and applies that as the
     * list height. E.g. 3 rows of 48 px with a 2 px divider give 144 + 2 * 2 = 148. Returns -1
     * without an adapter.
     */
    private int adjustHeight(ListView listView, int maxHeight) {
        ListAdapter adapter = listView.getAdapter();
        if (null == adapter) {
            return -1;
        }

        int totalHeight = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        if (params.height > maxHeight) {
            params.height = maxHeight;
        }
        listView.setLayoutParams(params);
        listView.requestLayout();
        return params.height;
    }

    /**
     * Fills the about text by formatting the aboutMsg string with the package versionName and
     * parsing it as HTML; the SmiLinkTextView movement method makes its links clickable.
     * m_PackageInfo must already be set, as onCreate does.
     */
    @SuppressLint("InflateParams")
    private void __showAboutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater li = LayoutInflater.from(this);
        View aboutMsgView = li.inflate(R.layout.about_view, null);
        builder.setTitle(R.string.aboutTitle);

        final TextView msgContent = aboutMsgView.findViewById(R.id.aboutmsg);
        msgContent.setText(Html.fromHtml(String.format(getString(R.string.aboutMsg),
                m_PackageInfo.versionName)));
        msgContent.setMovementMethod(SmiLinkTextView.SmiLinkTextViewMovementMethod.getInstance());

        builder.setView(aboutMsgView);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Depth-first walk of the view tree: every TextView is made visible, except one with id url
     * whose text starts with mProtocal, which becomes INVISIBLE and so keeps its layout space.
     */
    void FindChildView(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
                View child = ((ViewGroup) v).getChildAt(i);
                FindChildView(child);
            }
        }

        if (v instanceof TextView) {
            String url = null;
            if (v.getId() == R.id.url) {
                url = ((TextView) v).getText().toString();
            }

            if (url != null && mProtocal != null && 0 == url.indexOf(mProtocal)) {
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the whole content view with the rescan page, so views looked up before a call are
     * stale after it. With isFound the button becomes a play button that starts AUTO_PLAYBACK
     * after 100 ms; otherwise it is a rescan button that restarts the scan. Package-private so
     * BatteryNoticeClickListener can call it.
     */
    final void     InitUI(boolean isFound)
    {
        setContentView (R.layout.rescan_usb_page);

        TextView usbPageText = findViewById(R.id.usb_found_message);
        mRescan = findViewById(R.id.rescan);

        if (isFound) {
            usbPageText.setText(R.string.usbPageDescription_found);
            mRescan.setText("");
            mRescan.setBackgroundResource(R.drawable.playback);
            mRescan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This spinner is dismissed later by AutoSelectServers on failure or by
                    // __lockDisc on success.
                    __showProgressDialog(true);
                    mGoState = ScanStatus.AUTO_PLAYBACK;
                    mMsgHandler.postDelayed(mLauncher, 100);
                }});

        }
        else {
            usbPageText.setText (R.string.usbPageDescription);
            mRescan.setText(getString(R.string.button_rescan));
            mRescan.setColor(getResources().getColor(R.color.white));
            mRescan.setBackgroundResource(R.drawable.rescan);
            mRescan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGoState = ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
                    mMsgHandler.postDelayed(mLauncher, 0);
                }
            });
        }
        mRescan.requestFocus();

        // InitUI runs again on every list step, so without clearing, FAQ rows would pile up.
        mItemList.clear ();

        // Single row; the click handler below reacts only to position 0, which opens
        // ActivityWebViewUsb.
        ListViewItem     item        = new ListViewItem ( getString(R.string.wifiListItemFAQ),
                                    R.drawable.device_type,
                                    getString(R.string.usbListItemDetail));
        mItemList.add (item);

        ListItemAdapter adapter   =
            new ListItemAdapter ( this,
                                    R.layout.list_item,
                                    mItemList);
        ListView listView = findViewById (R.id.wifi_list_view);
        listView.setAdapter     (adapter);
        listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    Intent   intent      = new Intent();
                    intent.setClass (ActivityPrepareUSB.this, ActivityWebViewUsb.class);
                    startActivity   (intent);
                }
            }
        });

        m_PackageInfo  = Env.getPackageInfo (this);
    }

    /**
     * Acts only in LOGO_VIEW. Unless the BatteryNotice setting equals 1, it shows a non-cancelable
     * notice and returns with the state still LOGO_VIEW; BatteryNoticeClickListener then does the
     * UI setup and scan start that the rest of this method does.
     */
    private void StartFeature () {

        mLog.i(mTag, "StartFeature");
        if (mGoState == ScanStatus.LOGO_VIEW) {
            if (Env.getRegInt (this, "BatteryNotice", 0) != 1) {
                View noticeView = LayoutInflater.from(this).inflate(R.layout.notice_view, null);
                AlertDialog notice = new AlertDialog.Builder(this).setTitle(R.string.batteryTitle)
                        .setMessage(R.string.batteryMgs).setView(noticeView).setCancelable(false).show();
                noticeView.findViewById(R.id.btn_OK).setOnClickListener(new BatteryNoticeClickListener(
                        this, noticeView.findViewById(R.id.chkbox), notice));
                return;
            }
            InitUI (false);
            mGoState = ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
            mMsgHandler.postDelayed (mLauncher, 0);
        }
    }

    /**
     * Scans only when the SKU allows USB devices; otherwise no task starts, nothing is posted and
     * the flow halts in its current state. MediaUSBTask.onPostExecute advances the state.
     */
    private void __scanServers ()
    {
        mLog.i(mTag,"__scanServers");

        if (mSkuInstance.allowUSBDevice()) {
            __showProgressDialog(true);
            mScanTask = new MediaUSBTask ();
            mScanTask.execute();
        }
    }

    /**
     * One dispatcher for every step. Each step either sets mGoState and posts this runnable again
     * or waits for a dialog, button or broadcast to do so. STOP and ERR_WIFI_NOT_AVAILABLE have no
     * case, so a post in those states ends the chain.
     */
    Runnable mLauncher = new Runnable(){

        @Override
        public void run() {
            switch (mGoState) {
                case SCAN_DEVICE:
                case SCAN_DEVICE_AND_PLAYBACK:
                    __scanServers ();
                    break;
                case LIST_DEVICE:
                case LIST_DEVICE_AND_PLAYBACK:
                    listAvailableServers();
                    break;
                case AUTO_PLAYBACK:
                    AutoSelectServers();
                    break;
                case LOCK_DISC:
                    __lockDisc ();
                    break;
                case CHECK_BOOKMARK:
                    __checkBookmark ();
                    break;
                case CONFIRM_BOOKMARK_PLAY:
                    __confirmBookmarkPlay ();
                    break;
                case START_PLAYBACK:
                    __startPlayer(mServerIP, mBookmarkPath);
                    break;
                case LOGO_VIEW:
                    StartFeature ();
                    break;
            }
        }
    };

    /**
     * Runs after a scan. With drives it shows the play page, and in LIST_DEVICE_AND_PLAYBACK it
     * goes straight to AUTO_PLAYBACK with the spinner still up; in LIST_DEVICE it hides the
     * spinner and waits for the play button. With no drives it shows the rescan page and a toast.
     * Always returns true.
     */
    private boolean listAvailableServers() {

        mServerIP = null;
        if (mOtgDriveList.size() > 0) {
            mRetryTimes = 0;
            InitUI(true);
            if (mGoState == ScanStatus.LIST_DEVICE_AND_PLAYBACK) {
                mGoState = ScanStatus.AUTO_PLAYBACK;
                mMsgHandler.postDelayed(mLauncher,0);
            } else {
                __showProgressDialog(false);
            }
        } else {
            mRetryTimes = 0;
            InitUI(false);
            __showProgressDialog(false);
            toastMsgShort(getString(R.string.plzPlugODD));
        }
        return true;
    }

    /**
     * Always picks the first listed drive and asks the backend for its media URL. A null result or
     * a nonzero error code counts as failure, which hides the spinner and shows a toast. The next
     * state is LOCK_DISC on success and STOP otherwise, which ends the chain.
     */
    private void AutoSelectServers () {
        mLog.i(mTag,"AutoSelectServers");

        byte[] serverUrl = null;
        // One-element array used as an out-parameter for the backend's error code.
        int[] mediaError = {0};
        mServerIP = null;

        if (mOtgDriveList.size() > 0) {
            HashMap<String,String> item = mOtgDriveList.get(0);
            serverUrl = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_URL,
                    mediaError,
                    item.get(DEVICE_URL));
        }

        if (serverUrl == null || mediaError[0] != 0) {
            __showProgressDialog(false);
            toastMsgShort(getString(R.string.plzPlugODD));
        } else {
            mServerIP = new String(serverUrl, 0, serverUrl.length);
        }

        mGoState = mServerIP != null ?  ScanStatus.LOCK_DISC : ScanStatus.STOP;
        mMsgHandler.postDelayed(mLauncher, 0);
    }

    /**
     * Swaps the scan spinner for a bookmark-detection dialog and queries the disc on a new thread
     * instead of on the launcher's handler. That thread first resets the disc fields, so nothing
     * from an earlier disc carries over. It then classifies the disc and, for a DVD, finds whether
     * a bookmark file named after the disc exists, before posting CHECK_BOOKMARK.
     */
    private void __lockDisc ()
    {
        mLog.i(mTag, "__lockDisc");

        __showProgressDialog(false);

        final ProgressDialog checkBmkDialog = ProgressDialog.show(this, null,
                getString(R.string.detectBookmarksMsg), true);
        checkBmkDialog.setCancelable(false);
        checkBmkDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] mediaInfo = null;
                int[] mediaError = {0};

                mDiscStatus = DiscStatus.NO_DISC;
                mBookmarkPath = null;
                mIsBookmarkExist = false;

                mediaInfo = mDVDMedia.Get(
                        JIDVDMedia.Property.GET_MEDIA_INFO, mediaError, mServerIP);

                // Error codes are checked before mediaInfo, so these errors win even if info came
                // back; any other error with null info leaves NO_DISC.
                if (mediaError[0] == JIDVDMedia.ERR_NO_DISC) { // No disc is inserted!
                    mDiscStatus = DiscStatus.NO_DISC;
                } else if (mediaError[0] == JIDVDMedia.ERR_NOT_DVD) { // Not DVD disc!
                    mDiscStatus = DiscStatus.DISC_NOT_DVD;
                } else if (mediaInfo != null) {
                    String mediaName = new String(mediaInfo, 0, mediaInfo.length);
                    mDiscStatus = DiscStatus.DVD_VIDEO;
                    // The bookmark file is keyed by the disc's media name: a name "MOVIE" gives
                    // <filesDir>/MOVIE, and its existence decides whether resume is offered.
                    mBookmarkPath = getFilesDir().getAbsolutePath() + "/" + mediaName;
                    File f = new File(mBookmarkPath);
                    mIsBookmarkExist = f.exists();
                    if (true == mIsBookmarkExist) {
                        mLog.i(mLogTag, "bmark detected: " + mBookmarkPath);
                    }
                }
                checkBmkDialog.dismiss();
                mGoState = ScanStatus.CHECK_BOOKMARK;
                mMsgHandler.postDelayed(mLauncher, 0);
            }
        }).start();
    }

    /**
     * Turns the disc status into the next step: a toast and STOP for no disc or a non-DVD disc,
     * else CONFIRM_BOOKMARK_PLAY. It posts after 200 ms even for STOP, where the launcher then
     * does nothing.
     */
    private void __checkBookmark () {

        mLog.i(mTag, "__checkBookmark");

        if (DiscStatus.NO_DISC == mDiscStatus) {
            toastMsgShort(R.string.insertDVDToast);
            mGoState = ScanStatus.STOP;
        }
        else if (DiscStatus.DISC_NOT_DVD == mDiscStatus) {
            toastMsgShort(R.string.insertDVDToast2);
            mGoState = ScanStatus.STOP;
        } else {
            mGoState = ScanStatus.CONFIRM_BOOKMARK_PLAY;
        }
        mMsgHandler.postDelayed(mLauncher, 200);
    }

    /**
     * For a DVD, __lockDisc always sets mBookmarkPath, so null means no DVD was classified and the
     * flow stops. Without a bookmark file it plays at once. Otherwise it asks yes or no, and the
     * answer left in mIsBookmarkExist tells __startPlayer to keep the bookmark for resume or
     * delete it.
     */
    private void __confirmBookmarkPlay () {

        mLog.i(mTag, "__confirmBookmarkPlay");

        if (null == mBookmarkPath) {
            mLog.e(mTag, "server state error!");
            toastMsgShort(R.string.serverLostToast);
            mGoState = ScanStatus.STOP;
            return;
        }

        if (!mIsBookmarkExist) {
            mGoState = ScanStatus.START_PLAYBACK;
            mMsgHandler.postDelayed(mLauncher, 0);
            return;
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(this,
                ProgressDialog.THEME_HOLO_DARK);

        DialogInterface.OnClickListener onClickAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mIsBookmarkExist = true;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mIsBookmarkExist = false;
                        break;
                    default:
                        break;
                }
                mGoState = ScanStatus.START_PLAYBACK;
                mMsgHandler.postDelayed(mLauncher, 0);
            }
        };
        dlg.setPositiveButton(R.string.yesBtn, onClickAction);
        dlg.setNegativeButton(R.string.noBtn, onClickAction);
        // Not cancelable, so the dialog ends only through a button, and both buttons continue to
        // START_PLAYBACK.
        dlg.setCancelable(false);
        dlg.setMessage(R.string.continueFromLastPosMsg);
        dlg.show();
    }

    /*
     * start player
     */
    private void __startPlayer(String path, String bmarkPath) {

        // Hands PATH and, when known, Bookmark to SDLActivity. This activity is not finished, so
        // returning from the player resumes it, and onResume compares devices again.
        mLog.i(mTag, "Playback Url: " + path + ", bmark: " + bmarkPath);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("PATH", path);

        if (bmarkPath != null) {
            bundle.putString("Bookmark", bmarkPath);
            mLog.d(mTag, "set bmark: " + bmarkPath + " resume: " + mIsBookmarkExist);

            // Declining resume deletes the old bookmark file before launch, while its path is
            // still passed as Bookmark; the delete result is not checked.
            if (!mIsBookmarkExist) {
                File f = new File(bmarkPath);
                f.delete();
                mLog.d(mTag, "delete bmark: " + bmarkPath);
            }
        }
        intent.putExtras(bundle);

        intent.setClass(ActivityPrepareUSB.this, SDLActivity.class);
        ActivityPrepareUSB.this.startActivity(intent);
    }

    /**
     * Compares the current USB devices with mOtgDriveList, used on resume. First pass: a
     * supported, permitted device whose name is in no DEVICE_URL asks for
     * SCAN_DEVICE_AND_PLAYBACK. Second pass: a listed drive with the protocol prefix whose device
     * is no longer present and permitted asks for SCAN_DEVICE, a rescan without playback. STOP
     * means nothing changed.
     */
    private ScanStatus OnUpdateDeviceTable () {
        UsbManager  usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);

        Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
        while (it.hasNext()) {
            UsbDevice device = it.next();

            if (IsSupportedDevice(device.getVendorId(),device.getProductId()) == false) {
                continue;
            }

            if (usbManager.hasPermission(device)) {

                // a permitted device that is not in the drive list yet needs a rescan
                boolean notListed = true;
                for (HashMap<String, String> item : mOtgDriveList) {
                    if (item.get(DEVICE_URL).indexOf(device.getDeviceName()) != -1) {
                        notListed = false;
                        break;
                    }
                }

                if (notListed) {
                    return ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
                }
            }
        }

        for (HashMap<String, String> item : mOtgDriveList) {

            if (item.get(DEVICE_URL).indexOf(mProtocal) == -1) {
                continue;
            }

            it = usbManager.getDeviceList().values().iterator();
            boolean removed = true;
            while (it.hasNext()) {
                UsbDevice device = it.next();

                if (IsSupportedDevice(device.getVendorId(),device.getProductId()) == false) {
                    continue;
                }

                if (usbManager.hasPermission(device)) {

                    if (item.get(DEVICE_URL).indexOf(device.getDeviceName()) != -1) {
                        removed = false;
                        break;
                    }
                }
            }

            if (removed) {
                return ScanStatus.SCAN_DEVICE;
            }
        }
        return ScanStatus.STOP;
    }

    /**
     * Releases any earlier receiver first, so repeated onResume calls never register two. On
     * attach it rescans and plays, unless the scan spinner is showing, the device is unsupported,
     * or permission is missing; permission is only requested inside MediaUSBTask. On detach it
     * removes the matching drive and relists without playback.
     */
    private synchronized void ListenUSBDevice (){

        ReleaseUSBDeviceListen();

        mUsbReceiver = new BroadcastReceiver(){ //创建BroadcastReceiver对象
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction(); //获取操作标识
                Log.d("HLDS usb", "device action:" + action);
                if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (scanProgressDialog != null && scanProgressDialog.isShowing()) {
                        Log.d("HLDS usb", "is Still searching, ignore this device in");
                        return;
                    }

                    if (IsSupportedDevice(device.getVendorId(),device.getProductId()) == false) {
                        return;
                    }
                    UsbManager usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
                    if (usbManager.hasPermission(device)) {
                        mLog.i(mTag, "ListenUSBDevice() SCAN_DEVICE_AND_PLAYBACK");
                        mRetryTimes = 0;
                        mGoState = ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
                        mMsgHandler.postDelayed(mLauncher, 0);
                    }
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    // With no listed drives, a detach has nothing to remove.
                    if (mOtgDriveList.size() == 0) {
                        return;
                    }
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (IsSupportedDevice(device.getVendorId(), device.getProductId()) == false) {
                        return;
                    }
                    for (HashMap<String, String> item : mOtgDriveList) {
                        if (item.get(DEVICE_URL).indexOf(mProtocal) == -1) {
                            continue;
                        }

                        if (item.get(DEVICE_URL).indexOf(device.getDeviceName()) == -1) {
                            continue;
                        }
                        // Removing inside the for-each works only because the method returns at
                        // once; going on iterating would throw ConcurrentModificationException.
                        mOtgDriveList.remove(item);
                        mRetryTimes = 1;
                        mGoState = ScanStatus.LIST_DEVICE;
                        mMsgHandler.postDelayed(mLauncher, 0);
                        return;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();   //创建IntentFilter对象
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);   //设置USB的插入
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED); //设置USB的拔出
        registerReceiver(mUsbReceiver,filter); //注册Receiver
    }

    private synchronized void ReleaseUSBDeviceListen () {
        if (mUsbReceiver != null) {
            unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
    }

    /**
     * Both start and end tags report a name, but getAttributeCount is -1 on end tags, so the loop
     * adds nothing for them. Non-digit characters are stripped and the rest read as decimal, e.g.
     * " 1234 " gives 1234. A pair with a zero id is skipped, though its model-name is still kept.
     * Any exception ends parsing and keeps what was read so far.
     */
    private void InitDeviceParam() {

        mVendorAndProductId.clear();
        XmlPullParser parser = getResources().getXml(R.xml.device_filter);
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (name != null) {

                    if (name.equals("usb-device")) {
                        //验证属性
                        int count = parser.getAttributeCount();
                        int nVendorId = 0;
                        int nProductId = 0;
                        for (int i = 0; i < count; i++) {
                            String attrName = parser.getAttributeName(i);
                            if (attrName != null) {
                                String attrValue = parser.getAttributeValue(i);
                                if (attrValue != null) {
                                    if (attrName.equals("vendor-id")) {
                                        attrValue = attrValue.replaceAll("[^0-9]", "");
                                        nVendorId = Integer.valueOf(attrValue);
                                    }
                                    if (attrName.equals("product-id")) {
                                        attrValue = attrValue.replaceAll("[^0-9]", "");
                                        nProductId = Integer.valueOf(attrValue);
                                    }
                                    if (attrName.equals("model-name")) {
                                        supportedDeviceList.add(attrValue);
                                    }
                                }
                            }
                        }

                        if (nVendorId > 0 && nProductId > 0) {
                            mVendorAndProductId.addElement(Pair.create(nVendorId, nProductId));
                        }
                    }
                }
            }
        }catch (Exception e) {
        }
    }

    /**
     * Only logs the launch flags; the intent is not stored, so relaunching the running instance
     * changes nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        mLog.d(mTag, "onNewIntent(): " + hashCode());
        mLog.d(mTag, "FLAG_ACTIVITY_CLEAR_TOP(): " + (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP));
        mLog.d(mTag, "FLAG_ACTIVITY_CLEAR_TASK(): " + (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK));
        mLog.d(mTag, "FLAG_ACTIVITY_SINGLE_TOP(): " + (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP));
        mLog.d(mTag, "FLAG_ACTIVITY_NEW_TASK(): " + (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK));
        mLog.d(mTag, "FLAG_ACTIVITY_REORDER_TO_FRONT(): " + (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * A second instance created while one lives finishes at once, and its onDestroy leaves
     * mHashCode alone because its hashCode differs. The first launcher run is posted before
     * mDVDMedia exists, which works because it fires 4 s later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mLog.v(mTag, "onCreate(): " + hashCode());

        if (mHashCode < 0) {
            mHashCode = this.hashCode();
        } else {
            this.finish();
            return;
        }

        setContentView(R.layout.start_view);
        m_PackageInfo = Env.getPackageInfo (this);

        InitDeviceParam();

        mMsgHandler.postDelayed(mLauncher, 4 * 1000);

        mDVDMedia = new JDVDMediaUSB(this, mVendorAndProductId);
        if (mDVDMedia != null) {
            int[] error = {0};
            byte[] protocal = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_PROTOCAL,
                    error);
            mProtocal = new String(protocal, 0, protocal.length);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Single menu entry; onOptionsItemSelected shows the about dialog for any item.
        menu.add(R.string.aboutLabel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        __showAboutDialog();
        return true;
    }

    @Override
    public void onRestart() {
        mLog.i(mTag, "onRestart()");
        super.onRestart();
    }

    /**
     * Clears the single-instance marker only for its owner. An unfinished scan is cancelled with
     * interrupt, which ends the permission wait, and its receiver is unregistered here because
     * onPostExecute will not run. The backend is then told to release its resources.
     */
    @Override
    public void onDestroy() {
        mLog.i(mTag, "onDestroy() " + hashCode());

        if (mHashCode == this.hashCode()) {
            mHashCode = -1;
        }

        if (mScanTask != null && mScanTask.getStatus() != AsyncTask.Status.FINISHED) {
            mScanTask.cancel(true);
            unregisterReceiver(mScanTask.mUsbReceiver);
        }

        if (mDVDMedia != null) {
            int[] error = {0};
            mDVDMedia.Set(JIDVDMedia.Property.SET_CLEAN_RESOURCE, error);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mLog.i(mTag, "onPause()");
        // The receiver is registered only once the flow has passed LOGO_VIEW, so it is released
        // only then, mirroring onResume.
        if (mGoState != ScanStatus.LOGO_VIEW) {
            ReleaseUSBDeviceListen();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        mLog.i(mTag, "onResume()");
        // No broadcasts arrive while paused, so the device table is compared again here before the
        // receiver is registered.
        if (mGoState != ScanStatus.LOGO_VIEW) {
            ScanStatus status = OnUpdateDeviceTable();
            if (status != ScanStatus.STOP) {
                mGoState = status;
                mMsgHandler.postDelayed(mLauncher, 0);
            }
            ListenUSBDevice();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        mLog.i(mTag,"onStop()");
        super.onStop();
    }

    /**
     * Typical playback path: LOGO_VIEW, SCAN_DEVICE_AND_PLAYBACK, LIST_DEVICE_AND_PLAYBACK,
     * AUTO_PLAYBACK, LOCK_DISC, CHECK_BOOKMARK, CONFIRM_BOOKMARK_PLAY, START_PLAYBACK. SCAN_DEVICE
     * and LIST_DEVICE stop at showing the list.
     */
    enum ScanStatus {
        LOGO_VIEW,
        STOP,
        SCAN_DEVICE,
        SCAN_DEVICE_AND_PLAYBACK,
        LIST_DEVICE,
        LIST_DEVICE_AND_PLAYBACK,
        ERR_WIFI_NOT_AVAILABLE,
        AUTO_PLAYBACK,
        LOCK_DISC,
        CHECK_BOOKMARK,
        CONFIRM_BOOKMARK_PLAY,
        START_PLAYBACK,
    }

    public void onClick(View v) {

    }

    /**
     * Walks the USB devices in the background, asking permission for each supported device without
     * it one at a time and blocking until the answer broadcast arrives, then probes each permitted
     * device. Its own receiver is registered in onPreExecute and unregistered in onPostExecute.
     * Results replace mOtgDriveList and advance the state.
     */
    public class MediaUSBTask extends AsyncTask<Void, Integer, Vector<Pair<String, String>>> {
        private Activity mActivity = null;
        private BroadcastReceiver mUsbReceiver = null;

        MediaUSBTask() {
            mActivity = ActivityPrepareUSB.this;
        }

        /**
         * The same action must be used in the PendingIntent and the receiver's filter, or the
         * worker waits forever.
         */
        private static final String ACTION_USB_PERMISSION = "jp.co.medialogic.scsisample.USB_PERMISSION";
        private static final String KEY_EXTRA_USB_DEVICE	= "jp.co.medialogic.scsisample.USB_DEVICE";

        private void InitUsbReceiver() {

            // Each scan builds a new task, so the receiver is created once per scan.
            if (mUsbReceiver != null) {
                return;
            }

            mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    if (!action.equals(ACTION_USB_PERMISSION)) {
                        return;
                    }

                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice == null) {
                        return;
                    }
                    synchronized (mUsbSyncObj) {
                        Log.d("Hlds usb","mUsbSyncObj notify");
                        // A granted or denied answer both release the wait; the worker checks the
                        // outcome with hasPermission afterwards. The flag is set under the lock,
                        // so an answer arriving before the worker waits is not lost.
                        mPermissionAnswered = true;
                        mUsbSyncObj.notify();
                    }
                }
            };
        }

        private void ListenUsbDevice() {
            InitUsbReceiver();

            IntentFilter filter = new IntentFilter();   //创建IntentFilter对象
            filter.addAction(ACTION_USB_PERMISSION);
            mActivity.registerReceiver(mUsbReceiver,filter); //注册Receiver
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ListenUsbDevice ();
        }

        /**
         * Shared by the receiver and the background thread, always read and written while holding
         * mUsbSyncObj.
         */
        private final Object mUsbSyncObj = new Object();
        private boolean mPermissionAnswered = false;
        @Override
        protected Vector<Pair<String, String>> doInBackground(Void... voids) {

            UsbManager  usbManager = (UsbManager)mActivity.getSystemService(Context.USB_SERVICE);
            Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
            Vector<Pair<String, String>> supportedDrives = new Vector<Pair<String, String>>();
            int[] mediaError = {0};

            while (it.hasNext()) {

                final UsbDevice usbDevice = it.next();
                // Permission is requested only for supported devices that lack it; devices still
                // without permission afterwards fail the hasPermission check below.
                if (!usbManager.hasPermission(usbDevice) &&
                        IsSupportedDevice(usbDevice.getVendorId(), usbDevice.getProductId())) {

                    // Mutable so the system can add EXTRA_DEVICE to the broadcast, which the
                    // receiver requires; request code 0 is reused because the wait keeps only one
                    // request pending.
                    usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(
                            mActivity,
                            0,
                            new Intent() {{
                                setAction(ACTION_USB_PERMISSION);
                                putExtra(KEY_EXTRA_USB_DEVICE, usbDevice.getDeviceName());
                            }},
                            PendingIntent.FLAG_MUTABLE));

                    // wait until the permission broadcast arrives, unless it already has
                    try {
                        synchronized (mUsbSyncObj) {
                            Log.d("Hlds usb","mUsbSyncObj wait");
                            while (!mPermissionAnswered) {
                                mUsbSyncObj.wait();
                            }
                            mPermissionAnswered = false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (usbManager.hasPermission(usbDevice)) {
                    // SET_MEDIA_SEARCH yields the drive's name bytes, which must contain a
                    // model-name from the filter XML.
                    byte[] ret = mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_SEARCH,
                            mediaError, usbDevice);
                    if (ret != null && mProtocal != null) {
                        String driveName = new String(ret, 0, ret.length);
                        if (IsSupportedDeviceByName(driveName) == false) {
                            continue;
                        }

                        byte[] val = mDVDMedia.Get(JIDVDMedia.Property.GET_SPECIAL_COMMAND,
                                mediaError, usbDevice);
                        if (null == val) {
                            continue;
                        }

                        // A reply passes when it has at most one byte or starts with zero: {0, 5}
                        // and {1} pass, {1, 0} is skipped.
                        if (val.length > 1 && val[0] != 0) {
                            continue;
                        }
                        // The URL is mProtocal plus the device name, the form matched by substring
                        // elsewhere.
                        supportedDrives.addElement(
                                Pair.create("HLDS USB drive",
                                        mProtocal + usbDevice.getDeviceName()));
                    }
                }
            }
            return supportedDrives;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Vector<Pair<String, String>> drives) {
            // The list is replaced as a whole, so drives gone since the last scan drop out.
            mOtgDriveList.clear();

            for (Pair<String, String> item : drives) {
                InsertArrayList(mOtgDriveList, item.first, item.second);
            }

            // The state advances only if it is still a scan state; otherwise only the list is
            // stored.
            if (mGoState == ScanStatus.SCAN_DEVICE_AND_PLAYBACK) {
                mLog.i(mTag,"ListenUSBDevice() LIST_DEVICE_AND_PLAYBACK");
                mGoState = ScanStatus.LIST_DEVICE_AND_PLAYBACK;
                mMsgHandler.postDelayed(mLauncher, 200);
            }
            else if (mGoState == ScanStatus.SCAN_DEVICE) {
                mGoState = ScanStatus.LIST_DEVICE;
                mLog.i(mTag, "ListenUSBDevice() LIST_DEVICE");
                mMsgHandler.postDelayed(mLauncher, 200);
            }

            mActivity.unregisterReceiver(mUsbReceiver);
        }
    }
}
