// Stand-in for the treadmill on its serial line (see README.md): listens on a port of this machine and prints
// the bytes it receives, in hex.
package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.Consumer;

public final class SerialTreadmill extends StandInServer {
    private final Consumer<String> onBytes;

    public SerialTreadmill(ServerSocket server, Consumer<String> onBytes) {
        super(server);
        this.onBytes = onBytes;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: SerialTreadmill PORT");
            System.exit(2);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
        System.out.println("Treadmill stand-in listening on port " + server.getLocalPort());
        new SerialTreadmill(server, System.out::println).run();
    }

    /** Hands on each message as hex bytes separated by spaces, once the next one starts or the input ends. */
    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        InputStream bytes = new BufferedInputStream(in);
        StringBuilder message = new StringBuilder();
        for (int b = bytes.read(); ; b = bytes.read()) {
            // every id is 0x80 or above and every payload byte an ASCII digit, so an id starts a message
            if ((b < 0 || b >= 0x80) && message.length() > 0) {
                onBytes.accept(message.substring(1));
                message.setLength(0);
            }
            if (b < 0) {
                return;
            }
            message.append(String.format(" %02X", b));
        }
    }
}
