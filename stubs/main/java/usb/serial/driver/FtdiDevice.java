package usb.serial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * Stand-in for the FTDI driver's open device: FTDI vendor control requests, bulk OUT writes, and a
 * reader thread that fills readBuffer from the bulk IN endpoint.
 */
public class FtdiDevice {
    // FTDI vendor requests (host to device): reset, baud rate, latency timer.
    private static final int REQUEST_TYPE_OUT = 0x40;
    private static final int SIO_RESET = 0;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_LATENCY_TIMER = 9;
    private static final int TIMEOUT = 5000;

    public final UsbDeviceConnection usbConnection;
    /** FTDI port number, used as the index of the vendor requests. */
    public final int interfaceIndex;
    public final ReadBuffer readBuffer = new ReadBuffer();
    private final UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private final UsbRequest request = new UsbRequest();
    private volatile boolean open;

    /** Bytes from the bulk IN endpoint that nobody has read yet. */
    public class ReadBuffer {
        /** While false the reader waits on lock, which a sender releases once it has a reply coming. */
        public volatile boolean reading;
        public final Semaphore lock = new Semaphore(0);
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        synchronized void add(byte b) {
            bytes.write(b);
        }

        synchronized int size() {
            return bytes.size();
        }

        synchronized int take(byte[] target, int n) {
            byte[] all = bytes.toByteArray();
            n = Math.min(n, all.length);
            System.arraycopy(all, 0, target, 0, n);
            bytes.reset();
            bytes.write(all, n, all.length - n);
            return n;
        }

        synchronized void clear() {
            bytes.reset();
        }
    }

    FtdiDevice(UsbDevice usbDevice, UsbDeviceConnection connection) {
        this.usbConnection = connection;
        this.usbInterface = usbDevice.getInterface(0);
        this.interfaceIndex = usbInterface.getId() + 1;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointIn = endpoint;
                } else {
                    endpointOut = endpoint;
                }
            }
        }
        if (endpointIn != null && endpointOut != null && connection.claimInterface(usbInterface, true)) {
            open = request.initialize(connection, endpointIn);
            if (open) {
                Thread reader = new Thread(this::readLoop);
                reader.setDaemon(true);
                reader.start();
            }
        }
    }

    /** One byte a request: a queued request may wait until its whole length has come. */
    private void readLoop() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        try {
            while (open) {
                if (!readBuffer.reading) {
                    readBuffer.lock.acquire();
                    readBuffer.reading = true;
                }
                buffer.clear();
                if (!request.queue(buffer, 1) || usbConnection.requestWait() != request) {
                    break;
                }
                // Every byte the IN endpoint delivers goes to readBuffer as data. A real FTDI
                // driver strips the two modem status bytes that FT232R chips place at the start of
                // each IN packet.
                readBuffer.add(buffer.get(0));
            }
        } catch (InterruptedException | RuntimeException ignored) {
        }
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
        readBuffer.lock.release();
        request.close();
        usbConnection.releaseInterface(usbInterface);
        usbConnection.close();
    }

    public void resetDevice() {
        vendorRequest(SIO_RESET, 0);
        readBuffer.clear();
    }

    public void setLatency(byte milliseconds) {
        vendorRequest(SIO_SET_LATENCY_TIMER, milliseconds);
    }

    /** FT232R divisor: 3 MHz / baud in eighths, the fraction coded in bits 14 to 16. */
    public void setBaudRate(int baudRate) {
        int divisor = (3000000 * 8 + baudRate / 2) / baudRate;
        int[] fraction = {0, 3, 2, 4, 1, 5, 6, 7};
        int value = (divisor >> 3) | (fraction[divisor & 7] << 14);
        usbConnection.controlTransfer(REQUEST_TYPE_OUT, SIO_SET_BAUD_RATE, value & 0xFFFF,
                ((value >> 16) << 8) | interfaceIndex, null, 0, TIMEOUT);
    }

    private void vendorRequest(int request, int value) {
        usbConnection.controlTransfer(REQUEST_TYPE_OUT, request, value, interfaceIndex, null, 0, TIMEOUT);
    }

    public int write(byte[] bytes, int n) {
        return usbConnection.bulkTransfer(endpointOut, bytes, n, TIMEOUT);
    }

    public int available() {
        return readBuffer.size();
    }

    public int read(byte[] bytes, int n) {
        return readBuffer.take(bytes, n);
    }
}
