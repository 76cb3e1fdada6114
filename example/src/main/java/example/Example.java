// The host's part (see README.md): creates a device, connects, runs the given values through it, prints what
// comes back and disconnects.
package example;

import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;
import ch.schiller.ecg.dataprocessor.spi.IChannelBuffer;
import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.dataprocessor.spi.device.TcpDeviceConnection;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.ergo.device.p10.P10Device;
import ch.schiller.ergo.device.trackmaster.TrackmasterDevice;
import ch.schiller.ergo.device.trackmaster.TrackmasterFUSEDevice;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class Example {
    /** Speed unit and maxima of the treadmills. */
    private static final ESpeed TREADMILL_UNIT = ESpeed.kmh;
    /**
     * Maximum speed in TREADMILL_UNIT and maximum elevation in percent; the device tests show a
     * value above a maximum cut down to it, 30 % becoming 20 %.
     */
    private static final int TREADMILL_MAX_SPEED = 25;
    private static final int TREADMILL_MAX_ELEVATION = 25;

    public static void main(String[] args) throws Exception {
        try {
            // Fewer than three arguments give an empty selector and fall to the usage text, so the
            // cases can read args[1] and args[2] unchecked; "fuse /mnt/x 8 5" builds a
            // TrackmasterFUSEDevice on /mnt/x and sets 8 km/h and 5 %.
            switch (args.length < 3 ? "" : args[0]) {
                case "p10" -> p10(args);
                case "trackmaster" -> treadmill(new TrackmasterDevice(new DeviceIdentification("Trackmaster"),
                    connection(args[1]), TREADMILL_UNIT, TREADMILL_MAX_SPEED, TREADMILL_MAX_ELEVATION), args);
                case "fuse" -> treadmill(new TrackmasterFUSEDevice(new DeviceIdentification("TrackmasterFUSE"),
                    args[1], TREADMILL_UNIT, TREADMILL_MAX_SPEED, TREADMILL_MAX_ELEVATION), args);
                default -> {
                    System.err.println("usage: p10 HOST:PORT MAXLOAD WATT...\n"
                        + "       trackmaster HOST:PORT SPEED ELEVATION...\n"
                        + "       fuse FILE SPEED ELEVATION...");
                    System.exit(2);
                }
            }
        } catch (DataProcessorException ex) {
            // Only DataProcessorException maps to exit code 1; a malformed number or host argument
            // throws out of main instead.
            System.err.println("error: " + ex.getMessage());
            System.exit(1);
        }
    }

    private static TcpDeviceConnection connection(String hostAndPort) {
        // Splits at the last colon, so "localhost:4000" gives localhost and 4000; without a colon
        // substring throws StringIndexOutOfBoundsException, and a non-numeric port gives
        // NumberFormatException.
        int colon = hostAndPort.lastIndexOf(':');
        return new TcpDeviceConnection(hostAndPort.substring(0, colon),
            Integer.parseInt(hostAndPort.substring(colon + 1)));
    }

    private static void p10(String[] args) throws Exception {
        // args[2] is the maximum load in watts, and every later argument is one load to set.
        P10Device device = new P10Device(new DeviceIdentification("P10"), connection(args[1]),
            Integer.parseInt(args[2]));
        device.connect();
        device.start();
        device.enableSpO2(true);
        for (int i = 3; i < args.length; i++) {
            device.setLoad(new LoadValue(Double.parseDouble(args[i]), ELoadUnit.WATT));
            System.out.println("load " + device.getLoad());
            // two trend periods: the second sample holds the reply to the first request
            Thread.sleep(4500);
            // Prints each channel's newest value; chunks.get throws IndexOutOfBoundsException if a
            // channel holds no chunk yet.
            for (IChannelBuffer channel : device.getDataSources()) {
                List<IImmutableSampleList2D> chunks = channel.getChunks();
                System.out.println(channel.getChannelMetaData().name() + " newest sample "
                    + chunks.get(chunks.size() - 1).getValue(0, 0));
            }
        }
        CompletableFuture<NIBPEvent> nibp = new CompletableFuture<>();
        // get has no timeout and returns once the device calls back; the tests expect 9999 values
        // when the measurement fails or runs past 90 s.
        device.measureNIBP(nibp::complete);
        System.out.println("NIBP " + nibp.get());
        device.disconnect();
        System.out.println("disconnected");
    }

    private static void treadmill(ITreadmillDevice device, String[] args) throws InterruptedException {
        device.connect();
        // Reads arguments in pairs from index 2, speed in km/h then elevation in percent; with an
        // odd count the last value is ignored, so 8 5 10 sets only 8 km/h and 5 %.
        for (int i = 2; i + 1 < args.length; i += 2) {
            device.setSpeed(new LoadValue(Double.parseDouble(args[i]), ELoadUnit.KMH));
            device.setElevation(new LoadValue(Double.parseDouble(args[i + 1]), ELoadUnit.PERCENT));
            System.out.println("speed " + device.getSpeed() + ", elevation " + device.getElevation());
            Thread.sleep(1000);
        }
        device.disconnect();
        System.out.println("disconnected");
    }
}
