package com.priravel.dvdplayer;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * DVD drives on USB: USB mass storage, bulk-only transport, carrying SCSI/MMC commands.
 * A drive's URL is the protocol prefix followed by its USB device name.
 */
public class JDVDMediaUSB implements JIDVDMedia {

    /**
     * findDrive strips this prefix to get the device name that keys mDrives.
     */
    static final String PROTOCAL = "usb://";

    static final int ERR_NO_DRIVE = -1;     // not a supported drive, or not open
    static final int ERR_COMMAND = -5;      // the transfer or the command failed

    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;
    /**
     * Milliseconds allowed for each of the three bulk transfers of one command.
     */
    private static final int TIMEOUT = 5000;
    private static final int SECTOR_SIZE = 2048;

    /**
     * Current profiles from here through PROFILE_DVD_LAST count as DVD; any other non-zero profile
     * gets ERR_NOT_DVD.
     */
    private static final int PROFILE_DVD_FIRST = 0x10;
    private static final int PROFILE_DVD_LAST = 0x2F;

    private final String mTag = "DVDMediaUSB";
    private final Context mContext;
    private final Vector<Pair<Integer, Integer>> mVendorAndProductId;
    /**
     * Only searchDrive adds entries and only closeDrive removes them.
     */
    private final HashMap<String, Drive> mDrives = new HashMap<String, Drive>();
    /**
     * Raised before each command; command rejects a status whose tag differs.
     */
    private int mCommandTag = 0;

    /**
     * searchDrive stores a Drive only when the connection, the claimed interface and both
     * endpoints are set.
     */
    private static final class Drive {
        UsbDeviceConnection connection;
        UsbInterface storage;
        UsbEndpoint in;
        UsbEndpoint out;
    }

    public JDVDMediaUSB(Context context, Vector<Pair<Integer, Integer>> vendorAndProductId) {
        mContext = context;
        mVendorAndProductId = vendorAndProductId;
    }

    @Override
    public synchronized byte[] Get(Property property, int[] error, Object... args) {
        // Cleared first, so error[0] reflects only this call.
        error[0] = 0;
        switch (property) {
            case GET_MEDIA_PROTOCAL:
                return PROTOCAL.getBytes(StandardCharsets.US_ASCII);
            case GET_MEDIA_URL:
                // An unopened URL keeps ERR_NO_DRIVE from findDrive; an open one is echoed back as
                // ASCII bytes.
                if (findDrive(error, (String) args[0]) == null) {
                    return null;
                }
                return ((String) args[0]).getBytes(StandardCharsets.US_ASCII);
            case GET_MEDIA_INFO:
                // On a miss, findDrive has already set ERR_NO_DRIVE and getMediaName returns null.
                return getMediaName(error, findDrive(error, (String) args[0]));
            case GET_SPECIAL_COMMAND:
                return getMechanismStatus(error, mDrives.get(((UsbDevice) args[0]).getDeviceName()));
            default:
                error[0] = ERR_COMMAND;
                return null;
        }
    }

    @Override
    public synchronized byte[] Set(Property property, int[] error, Object... args) {
        error[0] = 0;
        switch (property) {
            case SET_MEDIA_SEARCH:
                return searchDrive(error, (UsbDevice) args[0]);
            case SET_CLEAN_RESOURCE:
                // Keys are copied first because closeDrive removes from mDrives; iterating the
                // live key set while removing would throw ConcurrentModificationException.
                for (String name : mDrives.keySet().toArray(new String[0])) {
                    closeDrive(name);
                }
                return null;
            default:
                error[0] = ERR_COMMAND;
                return null;
        }
    }

    /**
     * Answers null with ERR_NO_DRIVE for a null URL, a missing prefix or a name that is not open;
     * on success error[0] is left as it was.
     */
    private Drive findDrive(int[] error, String url) {
        Drive drive = url != null && url.startsWith(PROTOCAL)
                ? mDrives.get(url.substring(PROTOCAL.length())) : null;
        if (drive == null) {
            error[0] = ERR_NO_DRIVE;
        }
        return drive;
    }

    /* Opens the drive, keeps its connection under its device name and answers its INQUIRY name. */
    private byte[] searchDrive(int[] error, UsbDevice device) {
        // Set up front so every early null return reports it: unlisted device, no interface,
        // missing endpoints, or a failed open or claim.
        error[0] = ERR_NO_DRIVE;
        boolean listed = false;
        for (Pair<Integer, Integer> item : mVendorAndProductId) {
            // The Integer pairs unbox to numeric comparisons. For example, the pair (V, P+1) does
            // not match a device with ids (V, P).
            listed |= item.first == device.getVendorId() && item.second == device.getProductId();
        }
        if (!listed) {
            return null;
        }
        // Drops any connection already held under this name, so searching the same device twice
        // leaves a single claim.
        closeDrive(device.getDeviceName());

        Drive drive = new Drive();
        for (int i = 0; i < device.getInterfaceCount() && drive.storage == null; i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                drive.storage = device.getInterface(i);
            }
        }
        if (drive.storage == null) {
            return null;
        }
        for (int i = 0; i < drive.storage.getEndpointCount(); i++) {
            UsbEndpoint endpoint = drive.storage.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    drive.in = endpoint;
                } else {
                    drive.out = endpoint;
                }
            }
        }
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // The device is opened only when both directions exist, since command needs both.
        drive.connection = drive.in != null && drive.out != null ? usbManager.openDevice(device) : null;
        if (drive.connection == null) {
            return null;
        }
        // true forces the kernel driver off the interface. On failure the connection is closed
        // here because it is not yet in mDrives.
        if (!drive.connection.claimInterface(drive.storage, true)) {
            drive.connection.close();
            return null;
        }
        // Stored before INQUIRY so that closeDrive can release the drive if INQUIRY fails.
        mDrives.put(device.getDeviceName(), drive);

        // INQUIRY: bytes 8 to 31 are the vendor and the product identification
        byte[] inquiry = command(error, drive, new byte[] {0x12, 0, 0, 0, 36, 0}, 36);
        // A short answer is handled like a failed one: the drive is closed and ERR_COMMAND is
        // reported.
        if (inquiry == null || inquiry.length < 32) {
            closeDrive(device.getDeviceName());
            error[0] = ERR_COMMAND;
            return null;
        }
        Log.d(mTag, "drive found: " + device.getDeviceName());
        // Vendor and product are read as one 24-byte string trimmed at both ends, so only the
        // padding between them remains.
        return new String(inquiry, 8, 24, StandardCharsets.US_ASCII).trim().getBytes(StandardCharsets.US_ASCII);
    }

    /* MECHANISM STATUS: the 8-byte header. */
    private byte[] getMechanismStatus(int[] error, Drive drive) {
        if (drive == null) {
            error[0] = ERR_NO_DRIVE;
            return null;
        }
        // 12-byte CDB with allocation length 8 in bytes 8 and 9; the answer may be shorter if the
        // drive sends less.
        return command(error, drive, new byte[] {(byte) 0xBD, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0}, 8);
    }

    /* GET CONFIGURATION's current profile, then the ISO 9660 volume identifier of a DVD. */
    private byte[] getMediaName(int[] error, Drive drive) {
        if (drive == null) {
            return null;
        }
        // Allocation length 8 in bytes 7 and 8 fetches only the feature header, whose bytes 6 and
        // 7 hold the current profile.
        byte[] config = command(error, drive, new byte[] {0x46, 0x02, 0, 0, 0, 0, 0, 0, 8, 0}, 8);
        if (config == null || config.length < 8) {
            error[0] = ERR_COMMAND;
            return null;
        }
        // Big-endian, with masks stopping sign extension. For example, bytes 0x00 and 0x10 give
        // profile 16, the first DVD profile.
        int profile = ((config[6] & 0xFF) << 8) | (config[7] & 0xFF);
        if (profile == 0) {
            error[0] = ERR_NO_DISC;
            return null;
        }
        if (profile < PROFILE_DVD_FIRST || profile > PROFILE_DVD_LAST) {
            error[0] = ERR_NOT_DVD;
            return null;
        }
        // READ(10) of sector 16, the primary volume descriptor
        byte[] sector = command(error, drive, new byte[] {0x28, 0, 0, 0, 0, 16, 0, 0, 1, 0}, SECTOR_SIZE);
        // 72 is where the 32-byte volume identifier that starts at byte 40 ends.
        if (sector == null || sector.length < 72) {
            error[0] = ERR_COMMAND;
            return null;
        }
        return new String(sector, 40, 32, StandardCharsets.US_ASCII).trim().getBytes(StandardCharsets.US_ASCII);
    }

    /* One command: the CBW out, the data in, the CSW in. Answers the data, or null when it failed. */
    private byte[] command(int[] error, Drive drive, byte[] cdb, int length) {
        int tag = ++mCommandTag;
        // 31 bytes: signature, tag and length (4 each), then flags, LUN and CDB length (1 each)
        // and a 16-byte CDB field. A 10-byte CDB leaves the last 6 bytes zero. Flags 0x80 means
        // data flows from the drive, and the LUN is 0.
        ByteBuffer cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        cbw.putInt(CBW_SIGNATURE).putInt(tag).putInt(length)
                .put((byte) 0x80).put((byte) 0).put((byte) cdb.length).put(cdb);
        // Every null return below reports ERR_COMMAND; it is reset only after a clean status.
        error[0] = ERR_COMMAND;
        if (drive.connection.bulkTransfer(drive.out, cbw.array(), 31, TIMEOUT) != 31) {
            return null;
        }
        byte[] data = new byte[length];
        // A failed read gives a negative count, which is rejected only after the status has been
        // read.
        int received = drive.connection.bulkTransfer(drive.in, data, length, TIMEOUT);

        ByteBuffer csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        // The status must be 13 bytes with the signature, this command's tag and status byte 0.
        // The residue in bytes 8 to 11 is not checked.
        if (drive.connection.bulkTransfer(drive.in, csw.array(), 13, TIMEOUT) != 13
                || csw.getInt(0) != CSW_SIGNATURE || csw.getInt(4) != tag
                || csw.get(12) != 0 || received < 0) {
            return null;
        }
        error[0] = 0;
        // Trimmed to what arrived: for example, 8 bytes asked and 6 received give 6 bytes.
        return Arrays.copyOf(data, received);
    }

    private void closeDrive(String name) {
        // Removed from the map before release, so a closed drive can no longer be found.
        Drive drive = mDrives.remove(name);
        if (drive != null) {
            drive.connection.releaseInterface(drive.storage);
            drive.connection.close();
        }
    }
}
