package app.board.link;

/**
 * Disconnects the given connection. It is meant to run off the UI thread because it sleeps and
 * performs USB I/O.
 */
public class DisconnectTask implements Runnable {
        public final BoardConnection This;

        public DisconnectTask(BoardConnection This) {
            this.This = This;
        }

        @Override
        public void run() {
            This.stopping = true;
            try {
                // Gives the poll loop time to see stopping before the parser-disable command is
                // sent.
                Thread.sleep(500);
            } catch (Exception ignored) {
            }
            This.disableCommandParser();
            This.resetConnection("disconnect");
            This.connected = false;
            This.commandParserEnabled = false;
            BoardConnection.numDevices = 0;
        }
    }
