/*
 * Mounts the trackmaster-fuse program once for the whole class in a JUnit temp directory and runs
 * TrackmasterFUSEDevice on the file it serves there. The program's output, stderr included, goes
 * to ioctls.txt, which tests read to check which ioctls the device issued and in what order. The
 * mount, the process and the log are static and shared, and JUnit fixes no test order, so checks
 * use contains or endsWith rather than the whole log. Each test builds, connects and disconnects
 * its own device.
 */
package ch.schiller.ergo.device.trackmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;
import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.ESpeed;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs TrackmasterFUSEDevice (mph, at most 20 mph and 20 %) on the file of the mounted FUSE stand-in. */
class TrackmasterFUSEDeviceTest {
    @TempDir
    static Path dir;
    private static Process fuse;
    private static Path log;

    @BeforeAll
    static void mount() throws Exception {
        Path mountPoint = Files.createDirectory(dir.resolve("mnt"));
        log = dir.resolve("ioctls.txt");
        // The relative program path resolves against the JVM's working directory, so the program
        // is found only when the tests run with the module folder as the working directory.
        fuse = new ProcessBuilder("../stubs/fuse/trackmaster-fuse", "-f", "-s", mountPoint.toString())
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Waits up to 5 s for the served file to appear; if it never does, nothing fails here, and
        // the first connect on it fails instead.
        for (int i = 0; i < 50 && !Files.exists(mountPoint.resolve("trackmaster")); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void unmount() throws Exception {
        // destroy asks the process to end, and waitFor blocks until it has.
        fuse.destroy();
        fuse.waitFor();
    }

    private static TrackmasterFUSEDevice device(String file) {
        // Builds but does not connect; the name resolves inside the temp directory, so
        // "mnt/trackmaster" is the mounted file.
        return new TrackmasterFUSEDevice(new DeviceIdentification("TrackmasterFUSE"),
            dir.resolve(file).toString(), ESpeed.mph, 20, 20);
    }

    @Test
    void connectOpensTheFileAndStartsOnlyOnce() throws Exception {
        // A missing file, and a file that opens but rejects the device's ioctl, both give
        // DataProcessorException, and the failed connect leaves the device not connected.
        assertThrows(DataProcessorException.class, () -> device("mnt/missing").connect());
        Files.createFile(dir.resolve("plain"));
        // a plain file opens but knows no ioctl
        TrackmasterFUSEDevice plain = device("plain");
        assertThrows(DataProcessorException.class, plain::connect);
        assertFalse(plain.isConnected());

        TrackmasterFUSEDevice device = device("mnt/trackmaster");
        device.connect();
        assertTrue(device.isConnected());
        // START in the log shows that connect issued its ioctl; a second connect while connected
        // must throw.
        assertTrue(Files.readString(log).contains("START"));
        assertThrows(IllegalStateException.class, device::connect);
        device.disconnect();
    }

    @Test
    void speedInDeviceUnitAndElevationInHalfStepsAreReadBack() {
        TrackmasterFUSEDevice device = device("mnt/trackmaster");
        // Before connect the getters throw instead of returning 0.
        assertThrows(IllegalStateException.class, device::getSpeed);
        assertThrows(IllegalStateException.class, device::getElevation);
        device.connect();
        // 16.09344 km/h is 10.0 mph
        device.setSpeed(new LoadValue(16.09344, ELoadUnit.KMH));
        device.setElevation(new LoadValue(2.6, ELoadUnit.PERCENT));

        // Speed comes back in the device's unit, 10.0 MPH rather than km/h, and 2.6 % comes back
        // as the half step 2.5 %.
        assertEquals(new LoadValue(10.0, ELoadUnit.MPH), device.getSpeed());
        assertEquals(new LoadValue(2.5, ELoadUnit.PERCENT), device.getElevation());
        assertEquals("TrackMasterFUSE-Profile", device.getProfiles().iterator().next().name());
        // Unlike TrackmasterDevice, this variant offers no data source.
        assertTrue(device.getDataSources().isEmpty());
        device.disconnect();
    }

    @Test
    void disconnectZeroesSpeedAndElevationThenStops() throws Exception {
        TrackmasterFUSEDevice device = device("mnt/trackmaster");
        device.connect();
        device.setSpeed(new LoadValue(5, ELoadUnit.MPH));
        device.disconnect();

        assertFalse(device.isConnected());
        String ioctls = Files.readString(log);
        // Speed, elevation and stop must be the last three lines of the log, in that order, so
        // disconnect zeroes both values before it stops.
        assertTrue(ioctls.endsWith("SET_SPEED 0\nSET_ELEVATION 0\nSTOP\n"), ioctls);
    }
}
