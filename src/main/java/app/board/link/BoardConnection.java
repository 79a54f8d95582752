/*
 * Runs the board link from one background thread: every second the loop in startThread looks at
 * the connected, permissionPending, commandParserEnabled, writing and commandParserDisabled flags
 * and either runs detectBoard again or only re-checks the command parser. detectBoard counts the
 * attached USB devices and either asks for permission or opens the single device. After opening,
 * it enables the parser, queries firmware and product version and, for an M3 board, reads its
 * settings. All board traffic goes through sendCommand, which writes a command string and collects
 * the reply through receive. readSettings and writeSettings batch setting labels into such
 * commands and hand the joined reply to SettingsParser. Every outcome reaches the UI through
 * postStatus on the supplied Handler.
 */
package app.board.link;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import usb.serial.driver.FtdiDevice;
import usb.serial.driver.FtdiDriver;

import com.aldatra.android.oko_m3.BoardSettings;
import com.aldatra.android.oko_m3.R;
import com.aldatra.android.oko_m3.SetBoardConfigActivity;

import java.util.Iterator;

/**
 * Holds one USB serial link to a board: a background thread polls for the device, requests
 * permission, opens it, enables the command parser and reads version and settings. Results go to
 * the UI as Messages whose arg1 is a MessageType code.
 */
public class BoardConnection {

    /**
     * Static, so the driver instance, device and device count are shared by every BoardConnection
     * in the process.
     */
    public static FtdiDriver deviceManager;
    /**
     * Set only by enableCommandParser and cleared by resetConnection. While it is false, the poll
     * loop keeps calling detectBoard instead of doing its idle parser check.
     */
    public boolean commandParserEnabled = false;
    /**
     * Set by disableCommandParser and cleared nowhere in this class, so after one call the idle
     * parser re-check stays off.
     */
    public boolean commandParserDisabled = false;
    /**
     * Replaced by the parser's own log on each parseSettings call and then reset to a new builder
     * once it has been posted.
     */
    public StringBuilder errorLog = new StringBuilder();
    /**
     * Set by detectBoard right after openDevice and cleared by resetConnection. Together with the
     * device handle, it decides whether a no-device pass posts NOT_DETECTED.
     */
    public boolean connected = false;
    /**
     * Starts true so that the first loop pass goes straight into detection. Each pass refreshes it
     * from UsbManager.hasPermission for the device being iterated.
     */
    public boolean permissionPending = true;
    /**
     * Makes sure requestPermission is called once per attachment. detectBoard clears it whenever
     * the device count is not 1.
     */
    public boolean permissionRequested = false;
    /**
     * True only while sendCommand is running; the poll loop checks it so it does not send its own
     * parser command in the middle of an exchange.
     */
    public boolean writing = false;
    /**
     * While it is true, each loop pass only sleeps for its second.
     */
    public boolean stopping = false;
    /**
     * Serial number of the last device iterated by detectBoard; openDevice uses it to pick which
     * device to open.
     */
    public String serialNumber = "";
    /**
     * Gates every classLogger write. The constructor leaves classLogger null, so a logger must be
     * assigned before this is set to true.
     */
    public boolean debugMode = false;
    /**
     * Checked at the top of each loop pass, so clearing it ends the thread after the current pass
     * and its sleep.
     */
    public boolean looping = true;
    public Thread simpleThread = null;
    /**
     * Counts loop passes; it is only read by the debug line in resetConnection.
     */
    public int loopCount = 0;
    /**
     * Three-digit number taken from the ?V reply, for example 123 for firmware 1.23, or null when
     * unknown. readSettings and writeSettings use it to choose which SettingKeys apply.
     */
    public Integer firmwareVersion = null;
    /**
     * "M1", "M2" or "M3" once recognised. Otherwise it holds the unknown resource text, or an
     * empty string after resetConnection.
     */
    public String stringProductVersion = "";
    /**
     * Overwritten in detectBoard with the package name plus ".USB_PERMISSION" before permission is
     * requested, so a permission receiver has to listen for that action.
     */
    public String ACTION_USB_PERMISSION;
    public UsbManager usbManager;
    public Context context;
    public DataLogger classLogger;
    public IntPair usbIds;
    /**
     * Receives every Message from this class. arg1 is a MessageType code and obj is a String,
     * except for SHOW_SETTINGS, where obj is a BoardSettings.
     */
    public Handler handler;
    /**
     * Static like deviceManager, so one open handle is shared by all instances. It is null
     * whenever no link is open.
     */
    public static FtdiDevice device;
    /**
     * Device count from the most recent detectBoard pass.
     */
    public static int numDevices;

    /**
     * The constructor starts the polling thread, so detection begins as soon as the object exists.
     */
    public BoardConnection(Context context, UsbManager usbManager, String action, IntPair usbIds, Handler handler) {
        this.context = context;
        this.usbIds = usbIds;
        this.usbManager = usbManager;
        this.handler = handler;
        this.ACTION_USB_PERMISSION = action;
        this.classLogger = null;
        // With this starting value, a board whose ?R reply is not recognised reports the unknown
        // text until a reset empties the field.
        stringProductVersion = this.context.getString(R.string.unknown);
        // Comes last because the new thread reads the fields set above straight away.
        startThread();
    }

    /**
     * Runs on the polling thread. Exactly one attached device is required; with zero or several,
     * any open link is reset and nothing is opened.
     */
    public static void detectBoard(BoardConnection connection) {
        Iterator<UsbDevice> it;
        // Reset on each pass because the loop below counts from scratch.
        numDevices = 0;
        it = connection.usbManager.getDeviceList().values().iterator();
        UsbDevice thisDev = null;
        try {
            // Fetched again on every pass. If getInstance throws, deviceManager keeps whatever
            // value it had from an earlier pass.
            deviceManager = FtdiDriver.getInstance(connection.context);
        } catch (Exception ignore) {
            ignore.getMessage();
        }
        // If the driver could not be obtained, numDevices stays 0 and the no-device branch runs.
        if (deviceManager != null) {
            while (it.hasNext()) {
                thisDev = it.next();
                int vid = thisDev.getVendorId();
                int pid = thisDev.getProductId();
                numDevices++;
                try {
                    // With several devices, the permission flag and serial number end up
                    // describing the last one iterated.
                    connection.permissionPending = !connection.usbManager.hasPermission(thisDev);
                    // With several devices attached, the ids handed to the driver also end up
                    // being those of the last device iterated.
                    deviceManager.setDeviceIds(vid, pid);
                    connection.serialNumber = thisDev.getSerialNumber();
                } catch (SecurityException e) {
                    e.getMessage();
                } catch (Exception e) {
                    connection.logError("Exception, Permission wasn't granted. " + e.getMessage());
                }
            }
        }
        // One device without permission: ask the user once while it stays attached. The grant
        // arrives later as a broadcast with this action, and a later poll sees permission.
        if (thisDev != null && numDevices == 1 && connection.permissionPending && !connection.permissionRequested) {
            if (connection.debugMode) {
                connection.classLogger.writeln("");
            }
            // The PendingIntent below carries only this action and is immutable, so the permission
            // result arrives as a broadcast of exactly this action.
            connection.ACTION_USB_PERMISSION = connection.context.getPackageName() + ".USB_PERMISSION";
            PendingIntent requestPerm = PendingIntent.getBroadcast(
                connection.context,
                0,
                new Intent(connection.ACTION_USB_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE
            );
            connection.usbManager.requestPermission(thisDev, requestPerm);
            // Set straight after the request, so polls made while the dialog is still open do not
            // ask again. Only a pass that sees a device count other than 1 clears it.
            connection.permissionRequested = true;
        } else if (numDevices == 1 && !connection.permissionPending) {
            // openDevice picks the device by the serialNumber recorded in the loop above.
            connection.openDevice();
            connection.connected = true;
            // The board must answer the parser command with "@@"; otherwise it is reported as
            // NOT_ACCEL and the settings controls are disabled.
            connection.enableCommandParser();

            if (!connection.commandParserEnabled) {
                connection.postStatus(
                    SetBoardConfigActivity.BoardStatus.NOT_ACCEL.code,
                    MessageType.STATUS
                );
                connection.postStatus("", MessageType.DISABLE_SETTINGS);
                connection.postStatus("", MessageType.DISABLE_READ_BOARD_BTN);
                connection.logDebug(SetBoardConfigActivity.BoardStatus.NOT_ACCEL.code);
                return;
            }

            // sendCommand returns an empty array on any failure; string_v is then empty, fails the
            // length check below, and firmwareVersion keeps its previous value.
            byte[] bytes_v = connection.sendCommand(CommandCode.VERSION.command);
            // Example: a reply "@V123\r\n" becomes "123", which is later shown as "1.23".
            String string_v = BoardUtils.bytesToStringN(bytes_v.length, bytes_v)
                        .replace("\n", "").replace("\r", "")
                        .replace("@", "").replace("V", "");

            byte[] bytes_p = connection.sendCommand(CommandCode.PRODUCT_VERSION.command);
            // For example, the reply "@3R\r\n" is stripped to "@3R" and mapped to M3, while "@4R"
            // leaves stringProductVersion unchanged.
            String string_p = BoardUtils.bytesToStringN(bytes_p.length, bytes_p)
                        .replace("\n", "").replace("\r", "");
            // Only the replies @1R, @2R and @3R are mapped. Any other reply leaves the previous
            // product version, initially the "unknown" resource string.
            if (string_p.equals("@1R")) {
                string_p = "M1";
                connection.stringProductVersion = string_p;
            } else if (string_p.equals("@2R")) {
                string_p = "M2";
                connection.stringProductVersion = string_p;
            } else if (string_p.equals("@3R")) {
                string_p = "M3";
                connection.stringProductVersion = string_p;
            }
            

            // Only a three-character version is accepted. If it is not numeric, firmwareVersion
            // becomes null but the text is still posted.
            if (string_v.length() == 3) {
                Integer intVersion = null;
                try {
                    intVersion = Integer.parseInt(string_v);
                } catch (Exception e) {
                }
                // For example, "12a" is three characters but not a number, so firmwareVersion
                // becomes null while "1.2a" is still posted as the version.
                connection.firmwareVersion = intVersion;
                // The left operand is already a String, so the two later chars are appended as
                // characters, not summed: "123" becomes "1." + '2' + '3' = "1.23".
                connection.postStatus(
                    string_v.charAt(0)+"."+ string_v.charAt(1)+ string_v.charAt(2),
                    MessageType.VERSION
                );
            }
            // Posted on every detection, so the UI always gets either the mapped name or the
            // previous or unknown text.
            connection.postStatus(connection.stringProductVersion, MessageType.PRODUCT_VERSION);

            // Settings are read only for M3 with a numeric firmware version, because readSettings
            // filters keys by firmware.
            if (connection.stringProductVersion.equals("M3") && connection.firmwareVersion != null) {
                connection.readSettings();
                connection.postStatus(
                    SetBoardConfigActivity.BoardStatus.DETECTED.code,
                    MessageType.STATUS
                );
                connection.postStatus("", MessageType.ENABLE_SETTINGS);
                connection.postStatus("", MessageType.ENABLE_READ_BOARD_BTN);
                connection.logDebug(SetBoardConfigActivity.BoardStatus.DETECTED.code);
                return;
            }
            // Both checks can apply on the same pass. Handler messages are delivered in order, so
            // WRONG_PRODUCT_VERSION is then the last status the UI receives.
            if ( ( connection.firmwareVersion == null ) ) {
                connection.postStatus(SetBoardConfigActivity.BoardStatus.UNKNOWN_FIRMWARE_VERSION.code, MessageType.STATUS);
                connection.logDebug(SetBoardConfigActivity.BoardStatus.UNKNOWN_FIRMWARE_VERSION.code);
            }
            if ( !( connection.stringProductVersion.equals("M3") ) ){
                connection.postStatus(SetBoardConfigActivity.BoardStatus.WRONG_PRODUCT_VERSION.code, MessageType.STATUS);
                connection.logDebug(SetBoardConfigActivity.BoardStatus.WRONG_PRODUCT_VERSION.code);
            }



        } else if (numDevices == 0 || numDevices > 1) {
            // Clearing this lets the permission dialog be shown again when a single board is
            // plugged back in.
            connection.permissionRequested = false;
            // A reset happens only when something was open, so repeated polls with no board do not
            // repost NOT_DETECTED.
            if (connection.connected || connection.device != null) {
                connection.postStatus(
                    SetBoardConfigActivity.BoardStatus.NOT_DETECTED.code,
                    MessageType.STATUS
                );
                // The caption built here, with the device count, only goes to the debug log inside
                // resetConnection.
                connection.resetConnection(connection.context.getString(
                    R.string.devices,
                    SetBoardConfigActivity.BoardStatus.NOT_DETECTED.code,
                    numDevices)
                );
            }
        }

        // True in every case except the permission request, including after a successful M3
        // detection (that path returns early, though).
        if (numDevices != 1 || !connection.permissionPending) {
            connection.postStatus("", MessageType.DISABLE_SETTINGS);
            connection.postStatus("", MessageType.DISABLE_READ_BOARD_BTN);
        }

    }

    /**
     * Clears version info and the open device so the next poll runs detection again. Errors while
     * closing are swallowed.
     */
    public final void resetConnection(String caption) {
        // Both version fields are cleared, so the next detection starts from a null firmware and
        // an empty product string. After that, an unrecognised ?R reply posts an empty product
        // version, not the unknown text.
        this.firmwareVersion = null;
        this.stringProductVersion = "";
        this.postStatus(resString(R.string.unknown), MessageType.VERSION);
        this.postStatus(resString(R.string.unknown), MessageType.PRODUCT_VERSION);
        if (this.debugMode) {
            this.classLogger.writeln("resetConnection: ");
        }
        if (this.debugMode) {
            this.classLogger.writeln("host loop: " + loopCount + ", " + caption);
        }
        if (this.device != null) {
            try {
                // A close failure is swallowed so the flags below are still cleared even when the
                // device has already been detached.
                this.device.close();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        this.connected = false;
        this.commandParserEnabled = false;
        // device is static, so this clears the link for every BoardConnection in the process. It
        // also makes sendCommand and receive return empty arrays until openDevice runs again.
        this.device = null;
    }

    public final void logError(String errorString) {
        if (this.debugMode) {
            this.classLogger.writeln(errorString);
        }
    }

    /**
     * Sends the read labels of the keys valid for the current firmware, at most five per command,
     * and parses all replies joined together.
     */
    public BoardSettings readSettings() {
        String str = "";
        byte[] allbytes = new byte[0];
        BoardSettings boardSettings = null;
        // Largest number of setting labels sent in one command.
        int max = 5;
        byte[] newvals = new byte[0];
        StringBuilder commandString = new StringBuilder();

        // commandEnumC counts the labels in the current batch and is reset after each flush.
        for (int i = 0, commandEnumC = 0; i < SettingKey.values().length; i++) {
            SettingKey key = SettingKey.values()[i];
            String cmd = key.label;

            // A key applies when firmwareVersion lies between minFirmware and maxFirmware, and a
            // null maxFirmware means there is no upper bound. With a null firmwareVersion no key
            // is added, but the last-key flush still sends one empty command.
            if (
                this.firmwareVersion != null &&
                ( this.firmwareVersion >= key.minFirmware && (key.maxFirmware == null || this.firmwareVersion <= key.maxFirmware) )
            ) {
                commandString.append(cmd);
                commandEnumC++;
            }
            // Flushes every five keys and on the last key. For example, seven valid keys give two
            // commands, with five and then two labels. The last flush can be an empty command if
            // no key was added since the previous one.
            if (commandEnumC >= max || i == (SettingKey.values().length - 1)) {
                newvals = this.sendCommand(commandString.toString() );
                // Replies are joined in the order they were sent, so the parser sees one
                // continuous response covering all batches.
                allbytes = BoardUtils.concat(allbytes, newvals);
                str = BoardUtils.bytesToString(allbytes);
                commandEnumC = 0;
                commandString = new StringBuilder();
            }
        }

        str = BoardUtils.bytesToString(allbytes);
        // The raw reply, with newlines turned into spaces, is posted before parsing, so it is
        // visible even when parsing fails.
        this.postStatus(str.replace("\n", " "), MessageType.RESPONSE);

        // String.getBytes uses the platform default charset.
        boardSettings = this.parseSettings(str.getBytes() );

        if (boardSettings != null) {
            Message msg = Message.obtain();
            // Unlike postStatus, this Message carries the BoardSettings object itself in obj.
            msg.obj = boardSettings;
            msg.arg1 = MessageType.SHOW_SETTINGS.code;
            this.handler.sendMessage(msg);
            this.postStatus("", MessageType.COMMUNICATION_STATUS);
        } else {
            this.postStatus(resString(R.string.failed_fetch_settings), MessageType.COMMUNICATION_STATUS);
        }
        return boardSettings;
    }

    /**
     * Reopens by serial number, closing any earlier handle first. After an open, the link is set
     * to latency 3 and 115200 baud.
     */
    public final void openDevice() {
        int count;
        // createDeviceList returns how many devices the driver sees. With zero, only the close
        // step below runs and device ends up null.
        count = deviceManager.createDeviceList(this.context);
        try {
            // The previous handle is closed and cleared before a new open, so a failed open leaves
            // device null, not a stale handle.
            if (this.device != null) {
                this.device.close();
                this.device = null;
            }
        } catch (Exception e) {
            this.logError("Exception: openUsbDevice(), failed close device " + e.getMessage());
        }
        if (count > 0) {
            try {
                // The device to open is chosen by the serial number recorded during detection.
                this.device = deviceManager.openDevice(this.context, this.serialNumber, null);
                // If openDevice returns null, the isOpen call throws and the catch resets the
                // connection.
                if (this.device.isOpen()) {
                    // no flow control on this interface
                    int index = 0;
                    // 0x40 is a vendor request from host to device, addressed to the device.
                    int requestType = 0x00 | 0x40;
                    int request = 2;
                    int value = 0;
                    int indexx = this.device.interfaceIndex | index;
                    // A vendor control request with request 2 and value 0 is sent to this
                    // interface. There is no data buffer and the timeout argument is 0.
                    this.device.usbConnection.controlTransfer(requestType, request, value, indexx, null, 0, 0);
                }
                this.device.setLatency((byte) 3);
                // Every open leaves the port at 115200 baud with latency 3, whatever state the
                // device had before.
                this.device.setBaudRate(115200);
                if (this.debugMode) {
                    this.classLogger.writeln("open device count: " + count + ", controlTransfer done, latency: 3, baudRate: 115200");
                }
            } catch(Exception e) {
                // Any failure while opening or configuring resets the connection, so device is
                // null and connected is false when this returns.
                this.resetConnection("openUsbDevice " + e.getMessage() );
                this.logError("Exception, Failed to open device. " + e.getMessage() );
            }
        }
    }

    /**
     * Forwards the parser's log to the UI, then clears errorLog so the next parse starts empty.
     */
    public BoardSettings parseSettings(byte[] newargs) {
        // A new parser is made for every call and built with the current firmwareVersion, so its
        // result depends on the version known at that moment.
        SettingsParser parser = new SettingsParser(this.context, this.firmwareVersion);
        BoardSettings boardSettings = parser.parseSettings(newargs, false);
        this.errorLog = parser.log;
        // The whole parser log goes out as one APPEND_ERROR message, followed by an empty ERRORS
        // message.
        this.postStatus(this.errorLog.toString(), MessageType.APPEND_ERROR);
        this.errorLog = new StringBuilder();
        this.postStatus("", MessageType.ERRORS);
        return boardSettings;
    }

    /**
     * Sends a write command for each key that has a value and is valid for the firmware, batched
     * five per command like readSettings. Returns null if settings is null, there is no device, or
     * no reply bytes came back.
     */
    public BoardSettings writeSettings(BoardSettings settings) {
        byte bytesOut[];
        Integer value;
        // Nothing is sent and no status is posted for a null argument.
        if (settings == null) {
            return null;
        }
        if (this.device != null) {
            BoardSettings boardSettings;
            byte[] receivedBytes = new byte[0];

            StringBuilder commandString = new StringBuilder();
            int commandEnumC = 0;
            for (int i = 0; i < SettingKey.values().length; i++) {
                SettingKey key = SettingKey.values()[i] ;
                if (
                    this.firmwareVersion != null &&
                    this.firmwareVersion >= key.minFirmware && (key.maxFirmware == null ||  this.firmwareVersion <= key.maxFirmware )
                ){
                    try {
                        // A null value skips the key. An exception from getValue is ignored, so
                        // one bad key does not stop the others from being written.
                        value = key.getValue(settings);
                        if (value != null) {
                            // The format receives "!" as its first argument and the value as its
                            // second.
                            commandString.append(String.format(key.format, "!", value) );
                            commandEnumC++;
                        }
                    } catch (Exception ignore) {
                        ignore.getMessage();
                    }
                }
                // Same flush rule as readSettings: a command goes out every five written keys and
                // at the last key, so the final command can be empty.
                if (commandEnumC >= 5 || i == (SettingKey.values().length - 1) ) {
                    bytesOut = this.sendCommand(commandString.toString() );
                    receivedBytes = BoardUtils.concat(receivedBytes, bytesOut) ;
                    commandEnumC = 0;
                    commandString = new StringBuilder();
                }
            }

            // When no command got any reply bytes, nothing is parsed and null is returned without
            // a status message.
            if (receivedBytes.length > 0 ) {
                boardSettings = this.parseSettings(receivedBytes);
                if (boardSettings != null) {
                    Message msg = Message.obtain();
                    msg.obj = boardSettings;
                    msg.arg1 = MessageType.SHOW_SETTINGS.code;
                    this.handler.sendMessage(msg);
                    this.postStatus("", MessageType.COMMUNICATION_STATUS);
                } else {
                    this.postStatus(resString(R.string.failed_update_settings), MessageType.COMMUNICATION_STATUS);
                }
            } else {
                return null;
            }
            return boardSettings;
        } else {
            // Without an open handle, nothing is sent and the UI gets the no_connection text.
            this.postStatus(resString(R.string.no_connection), MessageType.COMMUNICATION_STATUS);
            return null;
        }
    }

    /**
     * Resets the device, writes the command, waits 250 ms, then reads whatever has arrived. The
     * writing flag makes the poll loop skip its parser check meanwhile. Any error gives an empty
     * array.
     */
    public byte[] sendCommand(String command) {
        this.writing = true;
        // Encoded with the platform default charset; the command strings used here are plain
        // ASCII, such as "?V" or "!1P".
        byte bytes[] = command.getBytes();
        byte receivedBytes[] = new byte[0];
        try {
            if (this.device != null) {
                // A closed handle is reopened first. openDevice replaces the static device, so the
                // check below looks at the new handle.
                if (!this.device.isOpen()) {
                    this.openDevice();
                }
                if (this.device.isOpen()) {
                    // Every command starts by resetting the device and setting the latency again.
                    // Before the write, the driver's read buffer is also marked as not reading and
                    // its lock is released.
                    this.device.resetDevice();
                    this.device.setLatency((byte) 3);
                    this.device.readBuffer.reading = false;
                    this.device.readBuffer.lock.release();
                    this.device.write(bytes, bytes.length);
                    // Only bytes that have arrived within these 250 ms are read, because receive
                    // reads what is available and does not wait for more.
                    Thread.sleep(250);
                    receivedBytes = receive(false);
                }

            }
        } catch (Exception e) {
            this.logError("Exception, write(): " + e.getMessage());
        }
        // Reached on both the success path and the exception path, because the catch does not
        // return, so the poll loop is never left blocked.
        this.writing = false;
        return receivedBytes;
    }

    public final String resString(int id) {
        return BoardUtils.getStringSafe(this.context, id);
    }

    public boolean enableCommandParser() {
        String enableStatus;
        // For example, the reply "@@\r\n" becomes "@@" and enables the parser, while "@@@", "@x"
        // or an empty reply leaves it disabled.
        byte[] bytes = sendCommand( CommandCode.ENABLE_COMMAND_PARSER.command );
        enableStatus =  BoardUtils.bytesToStringN(
                    bytes.length,
                    bytes
                )
        .replace("\n", "").replace("\r", "");

        logDebug(enableStatus + " com parser enable");

        // Only the exact two-character reply "@@" counts as enabled.
        if (enableStatus.length() == 2)
            this.commandParserEnabled = enableStatus.equals("@@");
        else this.commandParserEnabled = false;
        return this.commandParserEnabled;
    }

    /**
     * Setting commandParserDisabled stops the poll loop from re-enabling the parser.
     */
    public void disableCommandParser() {
        String enableStatus;
        // Set before sending, so the poll loop stops re-enabling the parser even if this command
        // gets no answer.
        this.commandParserDisabled = true;
        byte[] bytes = sendCommand( CommandCode.DISABLE_COMMAND_PARSER.command );
        enableStatus =  BoardUtils.bytesToStringN(
                    bytes.length,
                    bytes
                )
        .replace("\n", "").replace("\r", "");
        logDebug("dis comm parser: " + enableStatus);
    }

    public final void logDebug(String message) {
        if (this.debugMode) {
            this.classLogger.writeln(message);
        }
    }

    /**
     * Only checks whether the thread was created, not whether it is still running.
     */
    public boolean isThreadAlive() {
        return this.simpleThread != null;
    }

    /**
     * Reads at most 64 bytes at a time and recurses while more is available, so a longer reply is
     * joined across calls. With waitForClose set, it waits 1 s and then resets the connection
     * after reading.
     */
    public byte[] receive( boolean waitForClose ) {
        if (this.device != null) {
            // Locking on the shared static handle keeps reads from different threads on the same
            // device from interleaving.
            synchronized(this.device) {
                try {
                    byte[] buffer = new byte[64];
                    int available = this.device.available();

                    if (available > 0) {
                        if (available > 64) {
                            // For example, with 100 bytes available, 64 are read now and the
                            // recursive call below takes the remaining 36.
                            available = 64;
                        }
                        this.device.read(buffer, available);
                        byte[] newbytes = new byte[0];
                        for (int i = 0; i < available; i++) {
                            // Only the bytes actually read are copied, not the whole 64-byte
                            // buffer.
                            newbytes = BoardUtils.append(newbytes, buffer[i]);
                        }
                        if (waitForClose) {
                            Thread.sleep(1000);
                            resetConnection("closed by request");
                        }
                        if (this.device.available() > 0) {
                            newbytes = BoardUtils.concat(newbytes,  this.receive( false ) );
                        }
                        return newbytes;
                    }
                } catch (Exception e) {
                    // A read failure resets the connection and the method falls through to return
                    // an empty array.
                    resetConnection("Exception, receiveMessage(): " + e.getMessage());
                }
            }
        }
        return new byte[0];
    }


    public void postStatus(String value, MessageType msgType) {
        // Message.obtain takes a Message from the shared pool. obj holds the text and arg1 holds
        // the MessageType code the UI dispatches on.
        Message msg = Message.obtain();
        msg.obj = value;
        msg.arg1 = msgType.code;
        this.handler.sendMessage(msg);
    }

    public static enum MessageType {
        /**
         * Codes 1 to 5 are not assigned, so codes do not match ordinals and fromCode has to
         * search.
         */
        STATUS(0),
        SHOW_BOARD_SETTINGS(6),
        ENABLE_READ_BOARD_BTN(7),
        DISABLE_READ_BOARD_BTN(8),
        DISABLE_SCREEN(9),
        ENABLE_SCREEN(10),
        ENABLE_SETTINGS(11),
        DISABLE_SETTINGS(12),
        TOAST(13),

        SHOW_SETTINGS(14),
        COMMUNICATION_STATUS(15),
        VERSION(16),
        ERRORS(17),
        RESPONSE(18),
        APPEND_ERROR(19),
        PRODUCT_VERSION(20)
        ;

        public final int code;

        private MessageType(int code) {
            this.code = code;
        }

        /**
         * Linear search over the constants; a code with no constant, such as 3, gives null.
         */
        public static MessageType fromCode(int code) {
            for (MessageType v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Creates the thread once. Each loop runs detection until a connection is established, then
     * re-checks the parser when idle, and sleeps 1 s between passes. Setting looping to false ends
     * it.
     */
    public void startThread() {
        this.looping = true;
        logDebug(isThreadAlive() + " OBS");
        if (simpleThread == null) {
            // Created only when simpleThread is null, so a second startThread call only sets
            // looping again and starts no new thread.
            simpleThread = new Thread(new Runnable() {
                public void run() {
                    Looper.prepare();

                    while (looping) {
                        loopCount++;

                        // While stopping is set, the loop only sleeps.
                        if (stopping) {
                            ;
                        } else
                        try {
                            // Branches are tried in order. Detection runs whenever the link is
                            // incomplete: not connected, permission missing, parser off, or handle
                            // closed. Only a ready, idle link whose parser has not been disabled
                            // reaches the periodic check in the last branch.
                            if (!connected) {
                                detectBoard(BoardConnection.this);
                                }
                            else if (permissionPending) {
                                detectBoard(BoardConnection.this);
                                }
                            else if ( !commandParserEnabled ) {
                                    detectBoard(BoardConnection.this);
                                }
                            else if ( (device != null) && (!device.isOpen() ) ) {
                                detectBoard(BoardConnection.this);
                                }
                            else if ( writing ) {
                                ;
                                }
                            else if (commandParserDisabled) {
                                ;
                            }
                            else {
                                // Sending the enable command every idle second also checks that
                                // the board is still there. A board that stops answering "@@"
                                // clears commandParserEnabled, so the next pass runs detectBoard.
                                enableCommandParser();
                                if ( !commandParserEnabled ) {
                                    postStatus(SetBoardConfigActivity.BoardStatus.NOT_ACCEL.code, MessageType.STATUS);
                                    postStatus("", MessageType.DISABLE_SETTINGS);
                                    postStatus("", MessageType.DISABLE_READ_BOARD_BTN);
                                    logDebug(SetBoardConfigActivity.BoardStatus.NOT_ACCEL.code);
                                }
                                }
                        } catch (Exception e) {
                            e.getMessage();
                            if (debugMode) {
                                classLogger.writeln(e.getMessage());
                            }
                        }

                        try {
                            // The one-second pause runs on every pass, including passes skipped
                            // because of stopping or writing.
                            Thread.sleep(1000);
                        } catch(InterruptedException e){
                            Log.d("Threading", e.getLocalizedMessage());
                        }

                    }
                }
            });
            simpleThread.start();
        }
    }


    /**
     * A plain mutable pair of ints; the constructor stores one as usbIds.
     */
    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int f, int s) {
            first = f;
            second = s;
        }
    }
}
