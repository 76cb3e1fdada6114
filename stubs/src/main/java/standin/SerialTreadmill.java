// Stand-in for the treadmill on its serial line (see README.md): listens on a port of this machine and prints
// the bytes it receives, in hex.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HexFormat;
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

    /** Hands on each chunk read as hex bytes separated by spaces. */
    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[256];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            onBytes.accept(HexFormat.ofDelimiter(" ").withUpperCase().formatHex(buffer, 0, n));
        }
    }
}
