// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.IOException;

/** The bytes read are no message; the stream itself is still usable. */
public class MessageParseException extends IOException {
    public MessageParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
