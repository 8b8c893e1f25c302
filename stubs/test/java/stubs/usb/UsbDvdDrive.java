/*
 * Stand-in for a USB DVD drive, a device that can't be had here. It builds a UsbDevice with one
 * mass-storage interface and its two bulk endpoints, plugs it in through ShadowUsbManager with
 * permission (sending the attach and detach broadcasts that Android sends), and answers each
 * bulk-only-transport CBW from its own state (its name, a fault flag, its disc) with the data and
 * the CSW that the SCSI/MMC command asks for. Connection is the shadow of UsbDeviceConnection
 * that carries the transfers to it: use it with @Config(shadows = UsbDvdDrive.Connection.class).
 * Plugged in without permission, the app has to ask for it: Manager, the shadow of UsbManager, plays
 * the user who allows it at once.
 */
package stubs.usb;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

public class UsbDvdDrive {

    /** The ids that res/xml/device_filter.xml lists. */
    public static final int VENDOR_ID = 4660;
    public static final int PRODUCT_ID = 22136;

    public static final int NO_DISC = 0x00;
    public static final int CD_ROM = 0x08;
    public static final int DVD_ROM = 0x10;

    private static final Map<String, UsbDvdDrive> sDrives = new ConcurrentHashMap<>();

    public final UsbDevice device;
    private final String mProduct;
    private final int mProfile;
    private final String mLabel;
    /** Set to report a mechanism fault in MECHANISM STATUS. */
    public boolean fault;
    /** Whether a connection holds the mass-storage interface, and whether one was closed. */
    public volatile boolean claimed;
    public volatile boolean closed;

    public UsbDvdDrive(String deviceName, String product, int profile, String label) {
        mProduct = product;
        mProfile = profile;
        mLabel = label;
        UsbInterface storage = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        storage.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {storage});
        device = new UsbDevice.Builder(deviceName, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "STANDIN", product,
                "1.00", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public void plugIn(Context context) {
        plugIn(context, true);
    }

    public void plugIn(Context context, boolean permitted) {
        sDrives.put(device.getDeviceName(), this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void unplug(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        sDrives.remove(device.getDeviceName());
    }

    /* The data of one SCSI/MMC command, or null when the drive fails it. */
    private byte[] execute(byte[] cdb) {
        // Any other opcode fails here, while a real MMC drive would answer commands such as TEST
        // UNIT READY and REQUEST SENSE and give sense data for a failure.
        switch (cdb[0] & 0xFF) {
            case 0x12: { // INQUIRY
                byte[] data = new byte[36];
                data[0] = 0x05;               // CD/DVD device
                data[1] = (byte) 0x80;        // removable
                data[4] = 31;
                put(data, 8, 8, "STANDIN");
                put(data, 16, 16, mProduct);
                put(data, 32, 4, "1.00");
                return data;
            }
            case 0xBD: { // MECHANISM STATUS
                byte[] data = new byte[8];
                data[0] = (byte) (fault ? 0x80 : 0);
                return data;
            }
            // A real drive follows this header with feature descriptors, but here only the 8-byte
            // header comes back.
            case 0x46: { // GET CONFIGURATION: the header, with the current profile
                byte[] data = new byte[8];
                data[3] = 4;
                data[6] = (byte) (mProfile >> 8);
                data[7] = (byte) mProfile;
                return data;
            }
            // Unlike a real disc, every block reads as zeros except sector 16, which holds only
            // the descriptor type, the identifier, the version and the volume label.
            case 0x28: { // READ(10)
                if (mProfile == NO_DISC) {
                    return null;
                }
                int lba = ByteBuffer.wrap(cdb, 2, 4).getInt();
                int blocks = ByteBuffer.wrap(cdb, 7, 2).getShort() & 0xFFFF;
                byte[] data = new byte[blocks * 2048];
                if (lba <= 16 && 16 < lba + blocks) { // the primary volume descriptor
                    int at = (16 - lba) * 2048;
                    data[at] = 1;
                    put(data, at + 1, 5, "CD001");
                    data[at + 6] = 1;
                    put(data, at + 40, 32, mLabel);
                }
                return data;
            }
            default:
                return null;
        }
    }

    private static void put(byte[] data, int at, int width, String text) {
        byte[] padded = String.format("%-" + width + "s", text).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(padded, 0, data, at, width);
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {

        @RealObject
        private UsbDeviceConnection mReal;
        private byte[] mData;       // the data phase due, or an empty one when the command failed
        private byte[] mStatus;     // the CSW due

        private UsbDvdDrive drive() {
            UsbDevice device = ReflectionHelpers.getField(mReal, "mDevice");
            return sDrives.get(device.getDeviceName());
        }

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            UsbDvdDrive drive = drive();
            return drive != null && (drive.claimed = true);
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            UsbDvdDrive drive = drive();
            return drive != null && !(drive.claimed = false);
        }

        @Implementation
        protected void close() {
            UsbDvdDrive drive = drive();
            if (drive != null) {
                drive.closed = true;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbDvdDrive drive = drive();
            if (drive == null) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
                if (length != 31 || cbw.getInt(offset) != 0x43425355) {
                    return -1;
                }
                int expected = cbw.getInt(offset + 8);
                byte[] data = drive.execute(Arrays.copyOfRange(buffer, offset + 15, offset + 15 + buffer[offset + 14]));
                mData = data == null ? new byte[0] : Arrays.copyOf(data, Math.min(data.length, expected));
                mStatus = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(0x53425355).putInt(cbw.getInt(offset + 4))
                        .putInt(expected - mData.length).put((byte) (data == null ? 1 : 0)).array();
                if (expected == 0) {
                    mData = null;
                }
                return length;
            }
            byte[] answer = mData != null ? mData : mStatus;
            if (answer == null) {
                return -1;
            }
            if (mData != null) {
                mData = null;
            } else {
                mStatus = null;
            }
            // The stall returns -1 as a real halted endpoint would, but the next read gets the CSW
            // with no clear-halt request needed first.
            if (answer.length == 0 && mStatus[12] != 0) {
                return -1; // the failed command's data phase stalls
            }
            int count = Math.min(answer.length, length);
            System.arraycopy(answer, 0, buffer, offset, count);
            return count;
        }
    }

    /* The permission dialog: the user allows at once, and the answer reaches the app's main looper
       before requestPermission returns. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            grantPermission(device);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
                Thread.sleep(200);
            } catch (PendingIntent.CanceledException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
