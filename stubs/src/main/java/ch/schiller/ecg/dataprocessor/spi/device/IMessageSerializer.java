// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.DataOutputStream;
import java.io.IOException;

public interface IMessageSerializer<T> {
    void serializeMessage(T message, DataOutputStream dataOut) throws IOException;
}
