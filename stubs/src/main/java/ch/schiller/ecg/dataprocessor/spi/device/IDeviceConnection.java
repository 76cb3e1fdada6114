// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The line to a device, opened by the device on connect and closed on disconnect. */
public interface IDeviceConnection {
    void open() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
