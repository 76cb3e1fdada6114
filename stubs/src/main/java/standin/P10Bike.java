// Stand-in for the P-10 bike on its serial line (see README.md): listens on a port of this machine, prints
// every command and answers D, Z, O and U with the values it was started with.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class P10Bike extends StandInServer {
    private final int rpm;
    private final int spo2;
    private final int systolic;
    private final int diastolic;
    private final long measuringMillis;
    private final Consumer<String> onCommand;
    private long measuringUntil;

    public P10Bike(ServerSocket server, int rpm, int spo2, int systolic, int diastolic, int measuringSeconds,
        Consumer<String> onCommand) {
        super(server);
        this.rpm = rpm;
        this.spo2 = spo2;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.measuringMillis = measuringSeconds * 1000L;
        this.onCommand = onCommand;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("usage: P10Bike PORT RPM SPO2 SYSTOLIC DIASTOLIC MEASURING_SECONDS");
            System.exit(2);
        }
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            v[i] = Integer.parseInt(args[i]);
        }
        ServerSocket server = new ServerSocket(v[0], 1, InetAddress.getLoopbackAddress());
        System.out.println("P10 stand-in listening on port " + server.getLocalPort());
        new P10Bike(server, v[1], v[2], v[3], v[4], v[5], command -> System.out.println("received " + command)).run();
    }

    /** A command is its characters up to CR; an answer is id, three digits and CR. */
    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder command = new StringBuilder();
        for (int b = in.read(); b >= 0; b = in.read()) {
            if (b != '\r') {
                command.append((char) b);
                continue;
            }
            onCommand.accept(command.toString());
            String answer = answer(command.toString());
            command.setLength(0);
            if (answer != null) {
                out.write((answer + '\r').getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }
    }

    private String answer(String command) {
        return switch (command) {
            case "D" -> String.format("n%03d", rpm);
            case "Z" -> String.format("Z%03d", spo2);
            case "O" -> System.currentTimeMillis() < measuringUntil ? "O999" : String.format("O%03d", systolic);
            case "U" -> String.format("U%03d", diastolic);
            case "S" -> {
                measuringUntil = System.currentTimeMillis() + measuringMillis;
                yield null;
            }
            default -> null;
        };
    }
}
