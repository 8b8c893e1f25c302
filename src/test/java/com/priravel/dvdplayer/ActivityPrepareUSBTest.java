package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priravel.hldsusb4tv.R;
import com.priravel.util.Env;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.usb.UsbDvdDrive;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbDvdDrive.Connection.class, UsbDvdDrive.Manager.class})
public class ActivityPrepareUSBTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityPrepareUSB> mController;

    @Before
    public void noticeSeen() {
        Env.setRegInt(mApp, "BatteryNotice", 1);
    }

    @After
    public void destroy() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    private ActivityPrepareUSB launch() throws Exception {
        // Closes any previous activity first, so only one instance runs per launch.
        destroy();
        mController = Robolectric.buildActivity(ActivityPrepareUSB.class).setup();
        // 6000 ms covers the splash, which is still up at 3900 ms, and the first scan.
        Start.settle(6000);
        return mController.get();
    }

    private UsbDvdDrive plug(String deviceName, String product, int profile) {
        // Every drive holds the disc "MOVIE", which is also the bookmark file name under the files
        // directory.
        UsbDvdDrive drive = new UsbDvdDrive(deviceName, product, profile, "MOVIE");
        drive.plugIn(mApp);
        return drive;
    }

    private String pageText(ActivityPrepareUSB activity) {
        TextView text = activity.findViewById(R.id.usb_found_message);
        // Null until the USB page with usb_found_message is on screen.
        return text == null ? null : text.getText().toString();
    }

    private Intent nextStarted(ActivityPrepareUSB activity) {
        // Removes the oldest recorded start, so repeated calls see later starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchShowsSplashThenScansIntoUsbPage() throws Exception {
        mController = Robolectric.buildActivity(ActivityPrepareUSB.class).setup();
        ActivityPrepareUSB activity = mController.get();
        // At 3900 ms the splash is still showing; 2000 ms more reaches the USB page with no drive
        // found.
        Start.settle(3900);
        assertNull(pageText(activity));

        Start.settle(2000);
        assertEquals(activity.getString(R.string.usbPageDescription), pageText(activity));
        assertEquals(activity.getString(R.string.plzPlugODD), ShadowToast.getTextOfLatestToast());
        // A second instance created while the first is running finishes itself at once.
        assertTrue(Robolectric.buildActivity(ActivityPrepareUSB.class).create().get().isFinishing());
    }

    @Test
    public void dvdDriveIsFoundAndPlayed() throws Exception {
        UsbDvdDrive drive = plug("/dev/bus/usb/001/002", "USB DVD DRIVE", UsbDvdDrive.DVD_ROM);
        ActivityPrepareUSB activity = launch();

        assertEquals(activity.getString(R.string.usbPageDescription_found), pageText(activity));
        Intent player = nextStarted(activity);
        assertEquals(SDLActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("usb://" + drive.device.getDeviceName(), player.getStringExtra("PATH"));
        // Bookmark carries the path for the disc name even though no bookmark file exists.
        assertEquals(new File(activity.getFilesDir(), "MOVIE").getPath(), player.getStringExtra("Bookmark"));
    }

    @Test
    public void permissionAnsweredBeforeTheScanWaitsIsNotLost() throws Exception {
        // Plugged in with the second argument false, and still found and played.
        new UsbDvdDrive("/dev/bus/usb/001/002", "USB DVD DRIVE", UsbDvdDrive.DVD_ROM, "MOVIE").plugIn(mApp, false);
        ActivityPrepareUSB activity = launch();
        assertEquals(activity.getString(R.string.usbPageDescription_found), pageText(activity));
        assertTrue(nextStarted(activity) != null);
    }

    @Test
    public void discThatIsNoDvdIsRefused() throws Exception {
        UsbDvdDrive drive = plug("/dev/bus/usb/001/002", "USB DVD DRIVE", UsbDvdDrive.NO_DISC);
        ActivityPrepareUSB activity = launch();
        // A drive with no disc gives insertDVDToast.
        assertEquals(activity.getString(R.string.insertDVDToast), ShadowToast.getTextOfLatestToast());

        // Unplugged so that the next launch's scan sees only the drive with the non-DVD profile,
        // which gives insertDVDToast2 and starts nothing.
        drive.unplug(mApp);
        plug("/dev/bus/usb/001/003", "USB DVD DRIVE", UsbDvdDrive.CD_ROM);
        activity = launch();
        assertEquals(activity.getString(R.string.insertDVDToast2), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
    }

    @Test
    public void unsupportedOrFaultyDriveIsNotListedUntilRescanned() throws Exception {
        // Neither the "USB BD DRIVE" drive nor the faulty one is listed. Once fault is cleared, a
        // rescan plays the second one.
        plug("/dev/bus/usb/001/002", "USB BD DRIVE", UsbDvdDrive.DVD_ROM);
        UsbDvdDrive faulty = plug("/dev/bus/usb/001/003", "USB DVD DRIVE", UsbDvdDrive.DVD_ROM);
        faulty.fault = true;
        ActivityPrepareUSB activity = launch();
        assertEquals(activity.getString(R.string.usbPageDescription), pageText(activity));
        assertEquals(activity.getString(R.string.plzPlugODD), ShadowToast.getTextOfLatestToast());

        faulty.fault = false;
        activity.findViewById(R.id.rescan).performClick();
        Start.settle(1000);
        assertEquals("usb://" + faulty.device.getDeviceName(), nextStarted(activity).getStringExtra("PATH"));
    }

    @Test
    public void bookmarkAsksToResumeAndNoDeletesIt() throws Exception {
        File bookmark = new File(mApp.getFilesDir(), "MOVIE");
        // The non-short-circuit | runs both calls; the assert needs at least one of them to have
        // created something.
        assertTrue(bookmark.getParentFile().mkdirs() | bookmark.createNewFile());
        plug("/dev/bus/usb/001/002", "USB DVD DRIVE", UsbDvdDrive.DVD_ROM);
        ActivityPrepareUSB activity = launch();

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.continueFromLastPosMsg), shadowOf(question).getMessage());
        // Yes resumes: Bookmark names the file and the file is kept.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle(500);
        assertEquals(bookmark.getPath(), nextStarted(activity).getStringExtra("Bookmark"));
        assertTrue(bookmark.exists());

        activity.findViewById(R.id.rescan).performClick();   // the play button
        Start.settle(1000);
        // No passes the same Bookmark path, but the file is deleted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.settle(500);
        assertEquals(bookmark.getPath(), nextStarted(activity).getStringExtra("Bookmark"));
        assertFalse(bookmark.exists());
    }

    @Test
    public void hotPlugDropsAndFindsTheDrive() throws Exception {
        // Unplugging while the activity runs drops back to the plain page, and plugging in again
        // finds the drive without a relaunch.
        UsbDvdDrive drive = plug("/dev/bus/usb/001/002", "USB DVD DRIVE", UsbDvdDrive.DVD_ROM);
        ActivityPrepareUSB activity = launch();
        assertTrue(nextStarted(activity) != null);
        mController.pause().resume();   // back from the player

        drive.unplug(mApp);
        Start.settle(500);
        assertEquals(activity.getString(R.string.usbPageDescription), pageText(activity));

        drive.plugIn(mApp);
        Start.settle(1000);
        assertEquals(activity.getString(R.string.usbPageDescription_found), pageText(activity));
        assertTrue(nextStarted(activity) != null);

        // detached while the app was away: the table is checked again on resume
        UsbDvdDrive second = plug("/dev/bus/usb/001/003", "USB DVD DRIVE", UsbDvdDrive.DVD_ROM);
        // With two drives attached, losing one while paused keeps the found text with no dialog
        // showing; losing the last one restores the plain description.
        Start.settle(1000);
        mController.pause();
        drive.unplug(mApp);
        mController.resume();
        Start.settle(1000);
        assertEquals(activity.getString(R.string.usbPageDescription_found), pageText(activity));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        mController.pause();
        second.unplug(mApp);
        mController.resume();
        Start.settle(1000);
        assertEquals(activity.getString(R.string.usbPageDescription), pageText(activity));
    }

    @Test
    public void destroyReleasesTheDrive() throws Exception {
        UsbDvdDrive drive = plug("/dev/bus/usb/001/002", "USB DVD DRIVE", UsbDvdDrive.DVD_ROM);
        launch();
        // claimed and closed report what the shadowed connection saw during the activity's life.
        assertTrue(drive.claimed);

        destroy();
        // Cleared so the @After destroy does not run the lifecycle a second time.
        mController = null;
        assertFalse(drive.claimed);
        assertTrue(drive.closed);
    }

    @Test
    public void faqItemOpensTheHelpPage() throws Exception {
        ActivityPrepareUSB activity = launch();
        ListView list = activity.findViewById(R.id.wifi_list_view);
        // Clicks the first row of the list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent help = nextStarted(activity);
        assertEquals(ActivityWebViewUsb.class.getName(), help.getComponent().getClassName());
        ActivityWebViewUsb page = Robolectric.buildActivity(ActivityWebViewUsb.class, help).setup().get();
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.custWebView)).getLastLoadedUrl();
        assertEquals(page.getString(R.string.usb_helpfile), url);
        // open throws if the asset named by the URL's path is not packaged.
        page.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void batteryNoticeTickedIsNotShownAgain() throws Exception {
        // With 0 the notice dialog shows and the page waits behind it.
        Env.setRegInt(mApp, "BatteryNotice", 0);
        ActivityPrepareUSB activity = launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertNull(pageText(activity));

        ((CheckBox) notice.findViewById(R.id.chkbox)).setChecked(true);
        notice.findViewById(R.id.btn_OK).performClick();
        Start.settle(1000);
        assertFalse(notice.isShowing());
        assertEquals(1, Env.getRegInt(mApp, "BatteryNotice", 0));
        assertEquals(activity.getString(R.string.plzPlugODD), ShadowToast.getTextOfLatestToast());

        assertEquals(activity.getString(R.string.usbPageDescription), pageText(launch()));
    }

    @Test
    public void batteryNoticeUntickedIsShownAgain() throws Exception {
        Env.setRegInt(mApp, "BatteryNotice", 0);
        launch();
        // OK without the tick leaves the value at 0, so the relaunch shows the notice again.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_OK).performClick();
        Start.settle(1000);

        ActivityPrepareUSB activity = launch();
        assertNull(pageText(activity));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aboutMenuItemShowsTheVersion() throws Exception {
        ActivityPrepareUSB activity = launch();
        // RoboMenu collects the items the activity adds; the first is the about item.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem about = menu.getItem(0);
        assertEquals(activity.getString(R.string.aboutLabel), about.getTitle().toString());

        activity.onOptionsItemSelected(about);
        TextView msg = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.aboutmsg);
        // The about text includes the package version name, and its links are clickable.
        assertTrue(msg.getText().toString().contains("Version " + Env.getPackageInfo(activity).versionName));
        assertTrue(msg.getMovementMethod() instanceof LinkMovementMethod);
    }
}
