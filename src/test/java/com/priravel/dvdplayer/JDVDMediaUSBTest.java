/*
 * Checks that JDVDMediaUSB refuses a device whose product id misses its list by one: the search
 * returns null with ERR_NO_DRIVE and never claims the drive. Because nothing was opened, URL and
 * media info queries for that device also fail with ERR_NO_DRIVE.
 */
package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Pair;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.usb.UsbDvdDrive;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDvdDrive.Connection.class)
public class JDVDMediaUSBTest {

    @Test
    public void refusesUnlistedDrivesAndUrlsOfNoOpenDrive() {
        Application app = RuntimeEnvironment.getApplication();
        UsbDvdDrive drive = new UsbDvdDrive("/dev/bus/usb/001/002", "USB DVD DRIVE", UsbDvdDrive.DVD_ROM, "MOVIE");
        drive.plugIn(app);
        Vector<Pair<Integer, Integer>> ids = new Vector<Pair<Integer, Integer>>();
        // PRODUCT_ID + 1 makes the only listed pair differ from the plugged drive's ids.
        ids.add(Pair.create(UsbDvdDrive.VENDOR_ID, UsbDvdDrive.PRODUCT_ID + 1));
        JDVDMediaUSB media = new JDVDMediaUSB(app, ids);
        // One shared slot that each call overwrites, so every assert reads the call just before
        // it.
        int[] error = {0};

        assertNull(media.Set(JIDVDMedia.Property.SET_MEDIA_SEARCH, error, drive.device));
        assertEquals(JDVDMediaUSB.ERR_NO_DRIVE, error[0]);
        assertFalse(drive.claimed);
        assertNull(media.Get(JIDVDMedia.Property.GET_MEDIA_URL, error, "usb://" + drive.device.getDeviceName()));
        assertEquals(JDVDMediaUSB.ERR_NO_DRIVE, error[0]);
        assertNull(media.Get(JIDVDMedia.Property.GET_MEDIA_INFO, error, "usb://" + drive.device.getDeviceName()));
        assertEquals(JDVDMediaUSB.ERR_NO_DRIVE, error[0]);
    }
}
