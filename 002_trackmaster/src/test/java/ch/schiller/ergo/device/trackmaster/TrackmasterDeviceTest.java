/*
 * Drives a TrackmasterDevice over TCP against a SerialTreadmill thread on a loopback ServerSocket.
 * The treadmill reports every byte it receives as hex, and the callback appends each with a
 * trailing space to received, so awaitBytes can look for a sequence such as "A0 A3". connect()
 * builds the device with mph as its unit and 20 as both maxima and connects it; each test
 * disconnects its own device, and stop() only frees the port. One test swaps TCP for an in-memory
 * connection with a slow output, and the last feeds TrackmasterMessageParser bytes directly.
 */
package ch.schiller.ergo.device.trackmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.dataprocessor.spi.device.MessageParseException;
import ch.schiller.ecg.dataprocessor.spi.device.TcpDeviceConnection;
import ch.schiller.ecg.pdms.model.ESpeed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.SerialTreadmill;

/** Runs TrackmasterDevice (mph, at most 20 mph and 20 %) against the serial treadmill stand-in. */
class TrackmasterDeviceTest {
    /**
     * A StringBuffer because the treadmill thread appends while the test thread reads, and its
     * methods are synchronized.
     */
    private final StringBuffer received = new StringBuffer();
    private ServerSocket server;

    private TrackmasterDevice connect() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread treadmill = new Thread(new SerialTreadmill(server, hex -> received.append(hex).append(' ')));
        // A daemon thread cannot keep the JVM alive if the treadmill is still waiting on the
        // socket.
        treadmill.setDaemon(true);
        treadmill.start();
        TrackmasterDevice device = new TrackmasterDevice(new DeviceIdentification("Trackmaster"),
            new TcpDeviceConnection("localhost", server.getLocalPort()), ESpeed.mph, 20, 20);
        device.connect();
        return device;
    }

    @AfterEach
    void stop() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    private void awaitBytes(String hex) throws InterruptedException {
        // Polls every 100 ms for up to 5 s, then asserts so that the failure message shows
        // everything received.
        for (int i = 0; i < 50 && !received.toString().contains(hex); i++) {
            Thread.sleep(100);
        }
        assertTrue(received.toString().contains(hex), hex + " not in " + received);
    }

    private static List<String> liveThreads() {
        return Thread.getAllStackTraces().keySet().stream().map(Thread::getName).toList();
    }

    @Test
    void runningBeltGetsStartSpeedAndElevationStoppedBeltGetsStop() throws Exception {
        TrackmasterDevice device = connect();
        // 16.09344 km/h is 10.0 mph; 2.6 % goes to the half step 2.5 %
        device.setSpeed(new LoadValue(16.09344, ELoadUnit.KMH));
        device.setElevation(new LoadValue(2.6, ELoadUnit.PERCENT));
        // Bytes 30 to 39 are ASCII digits, so speed goes out as "0100", 10.0 mph in tenths, and
        // elevation as "0025", 2.5 %.
        awaitBytes("A0 A3 30 31 30 30 A4 30 30 32 35");

        // A negative speed is expected to become 0, and 30 % to be cut to the maximum of 20 %.
        device.setSpeed(new LoadValue(-3, ELoadUnit.KMH));
        device.setElevation(new LoadValue(30, ELoadUnit.PERCENT));
        // Only A2 and the elevation follow, "0200" being 20.0 % in tenths; the getters then report
        // the clamped values.
        awaitBytes("A2 A4 30 32 30 30");
        assertEquals(new LoadValue(0, ELoadUnit.KMH), device.getSpeed());
        assertEquals(new LoadValue(20, ELoadUnit.PERCENT), device.getElevation());

        DataDeviceProfile profile = device.getProfiles().iterator().next();
        assertEquals("TrackMaster-Profile", profile.name());
        assertEquals("treadmill_trend", device.getDataSources().iterator().next().getChannelMetaData().name());
        device.disconnect();
    }

    @Test
    void disconnectZeroesSpeedAndElevationAndEndsItsThreads() throws Exception {
        TrackmasterDevice device = connect();
        device.setSpeed(new LoadValue(5, ELoadUnit.KMH));
        device.setElevation(new LoadValue(5, ELoadUnit.PERCENT));
        awaitBytes("A0 A3");
        device.disconnect();

        // After disconnect both getters report 0, and both named threads must have ended.
        assertEquals(0, device.getSpeed().getValue());
        assertEquals(0, device.getElevation().getValue());
        assertFalse(device.isConnected());
        assertTrue(liveThreads().stream().noneMatch(List.of("Trackmaster-Writer", "Parameter-Repeater")::contains));
    }

    @Test
    void repeaterWaitsForAWriterThatFallsBehind() throws Exception {
        // a line that takes a second a byte
        OutputStream slowLine = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                try {
                    // Each byte blocks for a second; an interrupt ends the sleep, and
                    // InterruptedIOException makes the write fail instead of finishing the byte.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    throw new InterruptedIOException();
                }
            }
        };
        TrackmasterDevice device = new TrackmasterDevice(new DeviceIdentification("Trackmaster"),
            new IDeviceConnection() {
                // Open and close do nothing and the input is empty, so only the writer and the
                // repeater act on this connection.
                public void open() { }
                public InputStream getInputStream() { return InputStream.nullInputStream(); }
                public OutputStream getOutputStream() { return slowLine; }
                public void close() { }
            }, ESpeed.mph, 20, 20);
        device.connect();
        // two messages every 250 ms fill the ten slots within two seconds
        Thread.sleep(3000);

        // With its slots full, the repeater must still be alive: it waits for the writer instead
        // of ending or failing.
        assertTrue(liveThreads().contains("Parameter-Repeater"));
        device.disconnect();
    }

    @Test
    void parserReadsIdAndItsPayloadAndRejectsUnknownIds() throws IOException {
        // D3 with four ASCII digits, then B3, then 0x55, which matches no message id.
        byte[] bytes = {(byte) 0xD3, '0', '0', '5', '3', (byte) 0xB3, 0x55};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        TrackmasterMessageParser parser = new TrackmasterMessageParser();

        TrackmasterMessage speed = parser.parseMessage(in);
        assertEquals(ETrackmasterMessage.CurrentSpeed, speed.getType());
        assertEquals("0053", new String(speed.getPayload(), StandardCharsets.US_ASCII));
        // B3 yields AckSetSpeed without taking 0x55, so the next read meets that byte and throws
        // MessageParseException.
        assertEquals(ETrackmasterMessage.AckSetSpeed, parser.parseMessage(in).getType());
        assertThrows(MessageParseException.class, () -> parser.parseMessage(in));
    }
}
