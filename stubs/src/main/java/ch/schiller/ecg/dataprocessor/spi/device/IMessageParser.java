// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.DataInputStream;
import java.io.IOException;

public interface IMessageParser<T> {
    /** Reads one message; null when the bytes read make none. */
    T parseMessage(DataInputStream dataIn) throws IOException;
}
