/*
 * Tears down a BoardConnection in order: it flags it stopping, waits, disables parsing, resets the
 * link, then clears its state flags.
 */
package app.board.link;

public class DisconnectTask implements Runnable {
        public final BoardConnection connection;

        public DisconnectTask(BoardConnection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            connection.stopping = true;
            try {
                // Any exception, including an interrupt, is ignored, so teardown always continues.
                Thread.sleep(500);
            } catch (Exception ignored) {
            }
            connection.disableCommandParser();
            connection.resetConnection("disconnect");
            connection.connected = false;
            connection.commandParserEnabled = false;
            // This counter is static, so it is cleared for every connection.
            BoardConnection.numDevices = 0;
        }
    }
