// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;
import ch.schiller.ecg.dataprocessor.spi.IChannelBuffer;
import ch.schiller.ecg.dataprocessor.spi.IErrorHandler;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A device on a connection: opens it on connect, then stops the device's threads and closes it on disconnect. */
public abstract class AbstractPeripheralDevice {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractPeripheralDevice.class);

    private final DeviceIdentification deviceId;
    private final IDeviceConnection connection;
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private volatile boolean connected;
    private volatile IErrorHandler errorHandler;

    protected AbstractPeripheralDevice(DeviceIdentification deviceId, IDeviceConnection connection) {
        this.deviceId = deviceId;
        this.connection = connection;
    }

    public DeviceIdentification getDeviceId() {
        return deviceId;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setErrorHandler(IErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void connect() {
        if (connected) {
            throw new IllegalStateException(deviceId.name() + " already connected");
        }
        try {
            connection.open();
        } catch (IOException ex) {
            throw new DataProcessorException("Error connecting to " + deviceId.name(), ex);
        }
        connected = true;
        connectImpl(connection);
    }

    /** Starts the device's work on the opened connection. */
    protected abstract void connectImpl(IDeviceConnection connection);

    /** Starts a thread that disconnect() stops; an exception that ends it goes to the error handler. */
    protected void createAndStartDeviceThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setUncaughtExceptionHandler((t, ex) -> {
            LOG.error("{} failed", name, ex);
            IErrorHandler handler = errorHandler;
            if (handler != null) {
                handler.handleError(ex);
            }
        });
        threads.add(thread);
        thread.start();
    }

    public void disconnect() {
        if (!connected) {
            throw new IllegalStateException(deviceId.name() + " not connected");
        }
        threads.forEach(Thread::interrupt);
        try {
            connection.close();
        } catch (IOException ex) {
            LOG.warn("Error closing the connection of {}", deviceId.name(), ex);
        }
        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        threads.clear();
        connected = false;
    }

    public abstract Set<DataDeviceProfile> getProfiles();

    public abstract void activateProfile(DataDeviceProfile profile);

    public abstract Set<IChannelBuffer> getDataSources();
}
