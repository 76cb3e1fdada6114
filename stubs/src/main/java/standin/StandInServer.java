// Base of the device stand-ins (see README.md): serves one connection at a time on a port of this machine.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class StandInServer implements Runnable {
    private final ServerSocket server;

    protected StandInServer(ServerSocket server) {
        this.server = server;
    }

    /** Serves connections until the server socket is closed. */
    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException ex) {
                if (!server.isClosed()) {
                    System.err.println("Connection ended: " + ex);
                }
            }
        }
    }

    /** Handles one connection until its input ends. */
    protected abstract void serve(InputStream in, OutputStream out) throws IOException;
}
