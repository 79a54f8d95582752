package usb.serial.driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the FTDI USB serial driver, which no registry serves: finds and opens FTDI devices
 * through Android's USB host API. Only what BoardConnection calls.
 */
public class FtdiDriver {
    private static FtdiDriver instance;
    private int vendorId;
    private int productId;

    public static synchronized FtdiDriver getInstance(Context context) {
        if (instance == null) {
            instance = new FtdiDriver();
        }
        return instance;
    }

    public void setDeviceIds(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    /** How many attached devices have the ids given to setDeviceIds. */
    public int createDeviceList(Context context) {
        int count = 0;
        for (UsbDevice usbDevice : usbManager(context).getDeviceList().values()) {
            if (matches(usbDevice)) {
                count++;
            }
        }
        return count;
    }

    /** Opens the matching device with that serial number; null when there is none. */
    public FtdiDevice openDevice(Context context, String serialNumber, Object params) {
        UsbManager usbManager = usbManager(context);
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (matches(usbDevice) && serialNumber.equals(usbDevice.getSerialNumber())) {
                UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
                return connection == null ? null : new FtdiDevice(usbDevice, connection);
            }
        }
        return null;
    }

    private boolean matches(UsbDevice usbDevice) {
        return usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId;
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
