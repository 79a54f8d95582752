package usb.serial.driver;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import app.board.link.BoardConnection;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the board (a device, not rebuilt): an FTDI device (0x0403, 0x6001) attached through
 * Robolectric's ShadowUsbManager that answers, on the connection the app has open, what the app
 * sends: "?" reads and "!" writes a register, "!1P"/"!0P" switch the command parser ("@@"), "?V"
 * and "?R" give the firmware and product version, "@??" answers what it does not know.
 */
public class FtdiBoard implements Runnable {
    private static final Pattern COMMAND = Pattern.compile("([?!])(\\d+,)?(\\d*)([A-Z])");

    public final UsbDevice device;
    public final int version;
    public final int product;
    /** Registers by address: sub command id and command byte ("3,S"), or the command byte alone. */
    public final Map<String, Integer> registers = new HashMap<>();
    /** False for a board without the command parser. */
    public boolean hasParser = true;
    public volatile boolean parserEnabled;
    private volatile boolean running;

    public FtdiBoard(String serialNumber, int version, int product) {
        this.version = version;
        this.product = product;
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 255, 255, 255);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + serialNumber, 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R",
                "6.00", new UsbConfiguration[]{configuration}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
    }

    public void attach(UsbManager usbManager, boolean permissionGranted) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permissionGranted);
        running = true;
        new Thread(this).start();
    }

    public void detach(UsbManager usbManager) {
        running = false;
        shadowOf(usbManager).removeUsbDevice(device);
    }

    /** Serves the connection of the device that the app has open. */
    @Override
    public void run() {
        UsbDeviceConnection connection = null;
        InputStream outgoing = null;
        try {
            while (running) {
                FtdiDevice open = BoardConnection.device;
                if (open != null && open.usbConnection != connection) {
                    connection = open.usbConnection;
                    outgoing = shadowOf(connection).getOutgoingDataStream();
                }
                if (outgoing != null && outgoing.available() > 0) {
                    byte[] bytes = new byte[outgoing.available()];
                    outgoing.read(bytes);
                    String reply = answer(new String(bytes));
                    if (!reply.isEmpty()) {
                        shadowOf(connection).writeIncomingData(reply.getBytes());
                        // The shadow's pipe wakes its reader only on flush, else a second later.
                        PipedOutputStream incoming = ReflectionHelpers.getField(Shadow.extract(connection.requestWait()), "incomingDataPipedOutputStream");
                        incoming.flush();
                    }
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            running = false;
        }
    }

    private String answer(String commands) {
        StringBuilder reply = new StringBuilder();
        Matcher matcher = COMMAND.matcher(commands);
        while (matcher.find()) {
            boolean write = matcher.group(1).equals("!");
            String sub = matcher.group(2) == null ? "" : matcher.group(2);
            String value = matcher.group(3);
            String address = sub + matcher.group(4);
            if (address.equals("P") && write && hasParser) {
                parserEnabled = value.equals("1");
                reply.append("@@");
            } else if (!parserEnabled) {
                continue;
            } else if (address.equals("V") && !write) {
                reply.append("@V").append(version);
            } else if (address.equals("R") && !write) {
                reply.append("@").append(product).append("R");
            } else if (registers.containsKey(address) && write != value.isEmpty()) {
                if (write) {
                    registers.put(address, Integer.valueOf(value));
                }
                reply.append("@").append(sub).append(registers.get(address)).append(matcher.group(4));
            } else {
                reply.append("@??").append(matcher.group());
            }
            reply.append("\r\n");
        }
        return reply.toString();
    }
}
