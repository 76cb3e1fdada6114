/*
 * Drives a P10Device over TCP against a P10Bike thread that serves a loopback ServerSocket and
 * hands every command string it receives to the commands queue, so each test can assert which
 * commands went out and in what order. startBike must run before anything touches device, and each
 * test then connects the device itself; stop() undoes both after every test. awaitCommand drains
 * the queue up to an expected command, awaitSample polls a named channel's chunks for a value, and
 * liveThreads checks the device's threads by name. The last two tests skip the connection and feed
 * P10MessageFactory and P10MessageParser directly.
 */
package ch.schiller.ergo.device.p10;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.IChannelBuffer;
import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.dataprocessor.spi.device.MessageParseException;
import ch.schiller.ecg.dataprocessor.spi.device.TcpDeviceConnection;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.P10Bike;

/** Runs P10Device over the TCP connection against the P10 bike stand-in (rpm 62, SpO2 97, diastolic 82). */
class P10DeviceTest {
    /**
     * Exact names of the threads the tests expect alive after connect and start and all ended
     * after disconnect; renaming a thread in the device breaks these checks.
     */
    private static final List<String> THREADS = List.of("P10-Message-Reader", "P10-Message-Writer",
        "P10-MessageHandler", "P10-NIBP-Reader", "P10-TrendWriter");

    /**
     * Filled from the bike's thread through the callback given to P10Bike and drained by
     * awaitCommand on the test thread; JUnit builds a new test instance per test by default, so
     * each test starts with an empty queue.
     */
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private ServerSocket server;
    private P10Device device;
    /**
     * Read only when startBike builds the bike, so a test that wants another rpm reply must change
     * it before calling startBike.
     */
    private int bikeRpm = 62;

    private P10Device startBike(int systolic, int measuringSeconds) throws IOException {
        // Port 0 lets the OS pick a free port, which the device learns through getLocalPort; a
        // backlog of 1 is enough for the device's single connection.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread bike = new Thread(new P10Bike(server, bikeRpm, 97, systolic, 82, measuringSeconds, commands::add));
        // A daemon thread cannot keep the JVM alive if the bike is still blocked when the tests
        // end.
        bike.setDaemon(true);
        bike.start();
        // The last argument is the maximum load, so a 300 W request goes out as W250; the device
        // is built but not connected, which lets a test call it before connect.
        device = new P10Device(new DeviceIdentification("P10"),
            new TcpDeviceConnection("localhost", server.getLocalPort()), 250);
        return device;
    }

    @AfterEach
    void stop() throws IOException {
        // Tests that already disconnected, or never connected, skip disconnect here rather than
        // calling it on a device that is not connected.
        if (device != null && device.isConnected()) {
            device.disconnect();
        }
        if (server != null) {
            server.close();
        }
    }

    /** The commands the bike receives up to and including the expected one. */
    private List<String> awaitCommand(String expected) throws InterruptedException {
        // Each poll waits up to 10 s; a timeout gives null and fails with the commands seen so
        // far. The returned list keeps everything received before the expected command, so
        // assertEquals on it also rules out extra or reordered commands: with F, F, s, W000
        // queued, awaitCommand("W000") returns all four and empties the queue. Drained commands
        // are gone, so a second call continues where the first stopped.
        List<String> seen = new ArrayList<>();
        String command;
        do {
            command = commands.poll(10, SECONDS);
            assertNotNull(command, "no " + expected + " after " + seen);
            seen.add(command);
        } while (!command.equals(expected));
        return seen;
    }

    private boolean awaitSample(String channelName, int expected) throws InterruptedException {
        // orElseThrow throws NoSuchElementException if the device has no channel of that name. The
        // loop then checks sample 0, signal 0 of every chunk held, up to 100 times with 100 ms
        // sleeps, about 10 s, and returns false instead of failing so the caller's assertTrue
        // reports it.
        IChannelBuffer channel = device.getDataSources().stream()
            .filter(c -> c.getChannelMetaData().name().equals(channelName)).findFirst().orElseThrow();
        for (int i = 0; i < 100; i++) {
            if (channel.getChunks().stream().anyMatch(chunk -> chunk.getValue(0, 0) == expected)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static List<String> liveThreads() {
        // Names of all live threads in the JVM, not only the device's; getAllStackTraces holds
        // only threads that have started and not yet ended.
        return Thread.getAllStackTraces().keySet().stream().map(Thread::getName).toList();
    }

    @Test
    void connectStopsTwiceAndStartSendsStartAndZeroLoad() throws Exception {
        long begin = System.currentTimeMillis();
        startBike(125, 3).connect();
        device.start();

        // Connect alone is expected to send F twice; start then adds s and a zero load W000 before
        // any other load.
        assertEquals(List.of("F", "F", "s", "W000"), awaitCommand("W000"));
        // The clock started before connect: four commands at least 350 ms apart span three gaps, 3
        // × 350 = 1050 ms.
        assertTrue(System.currentTimeMillis() - begin >= 3 * 350, "350 ms between messages");
        assertTrue(liveThreads().containsAll(THREADS));
    }

    @Test
    void loadIsLimitedToMaxLoadAndReplacesAnUnsentLoad() throws Exception {
        startBike(125, 3);
        // getLoad before connect must throw IllegalStateException rather than return a default.
        assertThrows(IllegalStateException.class, device::getLoad);
        device.connect();
        device.start();
        // The second load replaces the first before it is sent, so 120 W never appears; 300 W
        // exceeds the maximum of 250 and goes out as W250, which getLoad then reports.
        device.setLoad(new LoadValue(120, ELoadUnit.WATT));
        device.setLoad(new LoadValue(300, ELoadUnit.WATT));

        assertEquals(List.of("F", "F", "s", "W250"), awaitCommand("W250"));
        assertEquals(new LoadValue(250, ELoadUnit.WATT), device.getLoad());
    }

    @Test
    void rpmRepliesBecomeBikeTrendSamplesOfTheOneProfile() throws Exception {
        // No start call here: rpm replies are expected to reach bike_trend after connect alone.
        startBike(125, 3).connect();

        assertTrue(awaitSample("bike_trend", 62));
        // Checked after the first rpm sample arrived, so trend requests have been going out for a
        // while without any SpO2 request.
        assertFalse(commands.contains("Z"), "SpO2 is off by default");
        DataDeviceProfile profile = device.getProfiles().iterator().next();
        assertEquals("P10-Data-Profile", profile.name());
        // The device's own profile activates, while one that differs from it only in lead
        // configuration is rejected, so a matching name is not enough.
        device.activateProfile(profile);
        assertThrows(IllegalArgumentException.class, () -> device.activateProfile(
            new DataDeviceProfile("P10-Data-Profile", profile.channels(), ELeadConfiguration.UNDEFINED)));
    }

    @Test
    void spo2RepliesBecomeSpo2TrendSamplesOnceEnabled() throws Exception {
        startBike(125, 3).connect();
        device.enableSpO2(true);

        assertTrue(awaitSample("spo2_trend", 97));
        assertTrue(commands.contains("Z"));
    }

    @Test
    void aReplyWithANonDigitIsSkippedAndLaterRepliesStillCount() throws Exception {
        bikeRpm = -5; // the bike answers D with "n-05"
        startBike(125, 3).connect();
        device.enableSpO2(true);

        // Awaiting the SpO2 value shows that replies after the unparsable rpm reply still reach
        // their channel.
        assertTrue(awaitSample("spo2_trend", 97));
    }

    @Test
    void nibpPollsUntilSystolicThenAsksDiastolicAndReportsBoth() throws Exception {
        startBike(125, 2).connect();
        // measureNIBP returns at once and reports through the callback; a second call while a
        // measurement runs must throw IllegalStateException.
        CompletableFuture<NIBPEvent> result = new CompletableFuture<>();
        device.measureNIBP(result::complete);
        assertThrows(IllegalStateException.class, () -> device.measureNIBP(event -> { }));

        // Two seconds of measuring leave ample time within 20 s. In the check below,
        // "SOU"::contains is String.contains, which keeps only commands found within "SOU" and so
        // drops F and the trend requests.
        NIBPEvent event = result.get(20, SECONDS);
        assertEquals(125, event.systolic());
        assertEquals(82, event.diastolic());
        // the first O is answered O999 while the bike still measures
        assertEquals(List.of("S", "O", "O", "U"), awaitCommand("U").stream().filter("SOU"::contains).toList());
    }

    /**
     * Connects and runs one measurement; the 100 s wait covers the test that waits out the 90 s
     * limit.
     */
    private NIBPEvent measureNIBP(int systolic, int measuringSeconds) throws Exception {
        startBike(systolic, measuringSeconds).connect();
        CompletableFuture<NIBPEvent> result = new CompletableFuture<>();
        device.measureNIBP(result::complete);
        return result.get(100, SECONDS);
    }

    @Test
    void nibpFailureReportedByTheBikeGivesTheErrorEvent() throws Exception {
        // With systolic 0 the bike reports a failed measurement; both values must be 9999, and U,
        // the diastolic request, must never go out.
        NIBPEvent event = measureNIBP(0, 1);

        assertEquals(9999, event.systolic());
        assertEquals(9999, event.diastolic());
        assertFalse(commands.contains("U"));
    }

    @Test
    void nibpWithoutResultFor90SecondsGivesTheErrorEvent() throws Exception {
        long begin = System.currentTimeMillis();
        // 200 s of measuring outlasts the 90 s limit; the 88000 ms check leaves two seconds of
        // slack below it.
        NIBPEvent event = measureNIBP(125, 200);

        assertTrue(System.currentTimeMillis() - begin >= 88000);
        assertEquals(9999, event.systolic());
        assertEquals(9999, event.diastolic());
    }

    @Test
    void disconnectResetsTheLoadStopsTwiceAndEndsAllThreads() throws Exception {
        startBike(125, 3).connect();
        // No start call, yet W100 is still expected to reach the bike.
        device.setLoad(new LoadValue(100, ELoadUnit.WATT));
        awaitCommand("W100");
        device.disconnect();

        // awaitCommand stops at the first F, so two calls collect both; together they must be
        // W000, F, F, the load reset ahead of both stops.
        List<String> sent = new ArrayList<>(awaitCommand("F"));
        sent.addAll(awaitCommand("F"));
        assertEquals(List.of("W000", "F", "F"), sent);
        assertFalse(device.isConnected());
        // After disconnect the load is unknown again, and every named thread must have ended by
        // the time disconnect returns.
        assertThrows(IllegalStateException.class, device::getLoad);
        assertTrue(liveThreads().stream().noneMatch(THREADS::contains));
    }

    @Test
    void disconnectAfterAnInterruptedConnectClosesTheConnection() throws Exception {
        startBike(125, 3);
        // The interrupt flag is set before connect; Thread.interrupted then checks that connect
        // left it set and clears it, so disconnect runs with a clear flag.
        Thread.currentThread().interrupt();
        device.connect();
        assertTrue(Thread.interrupted(), "connect returned before starting the trend writer");
        device.disconnect();

        assertFalse(device.isConnected());
        assertTrue(liveThreads().stream().noneMatch(THREADS::contains));
    }

    @Test
    void loadsAndRepliesAreThreeAsciiDigits() {
        // A load is three zero-padded ASCII digits, 5 becoming "005", so 999 is the largest; 1000
        // and negative values are rejected, and parsing reads three digits and ignores the
        // trailing carriage return.
        P10MessageFactory factory = new P10MessageFactory();
        assertArrayEquals("005".getBytes(StandardCharsets.US_ASCII), factory.createWattMessage(5).getPayload());
        assertArrayEquals("999".getBytes(StandardCharsets.US_ASCII), factory.convertIntTo3Byte(999));
        assertThrows(IllegalArgumentException.class, () -> factory.createWattMessage(1000));
        assertThrows(IllegalArgumentException.class, () -> factory.convertIntTo3Byte(-1));
        assertEquals(120, factory.parseIntFrom3ByteValue("120\r".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void parserReadsBikeRepliesSkipsZeroAndRejectsUnknownIds() throws IOException {
        // Z with its payload, then a lone 0 byte, then F; the carriage return stays in the Z
        // payload, as the next assertions show.
        DataInputStream in = new DataInputStream(
            new ByteArrayInputStream("Z097\r\0F\r".getBytes(StandardCharsets.US_ASCII)));
        P10MessageParser parser = new P10MessageParser();

        P10Message spo2 = parser.parseMessage(in);
        assertEquals(EP10Message.SPO_2, spo2.getType());
        assertEquals("097\r", new String(spo2.getPayload(), StandardCharsets.US_ASCII));
        // A 0 byte gives null instead of a message, and the next call continues with the byte
        // after it.
        assertNull(parser.parseMessage(in));
        // 'F' is a command to the bike, never a reply from it
        assertThrows(MessageParseException.class, () -> parser.parseMessage(in));
    }
}
