package ch.schiller.ergo.device.p10;

import java.nio.charset.Charset;

/**
 * The {@code P10Message} class serves as a data container for the serial communication
 * between the P10 server (Ergospirometry Device) and the P10 client (PDMS). <br/>
 * It encapsulates two primary components of a protocol message:
 * <ul>
 *     <li><b>Message ID:</b> Represented by the {@link #message} field of type {@link EP10Message}. This
 *     field identifies the nature of the command or data (e.g., RPM, load level, or start/stop signal).</li>
 *     <li><b>Payload:</b> Stored in the {@link #payload} field of type {@code byte[]}. This contains
 *     the raw data associated with the command.</li>
 * </ul>
 *
 */
public final class P10Message {

    /**
     * One of the possible {@link EP10Message} enum constants that serve as a message identifier.
     */
    private final EP10Message message;

    /**
     * Byte-array that represents the message content (payload)
     */
    private final byte[] payload;

    /**
     * The payload array is kept as given, without a copy. Callers must not change it afterwards,
     * and the empty payload is shared.
     */
    P10Message(EP10Message message, byte[] payload) {
        this.message = message;
        this.payload = payload;
    }

    /**
     * Get type of the P10 Message
     *
     * @return a {@link EP10Message} constant
     */
    public EP10Message getType() {
        return message;
    }

    /**
     * Returns the message as a byte array.
     *
     * @return payload, the data section of a message
     */
    public byte[] getPayload() {
        // Returns the internal array itself, so any change to it shows in this message.
        return payload;
    }

    @Override
    public String toString() {
        // The payload is decoded as ASCII, which matches the digit characters used as payloads.
        return getClass().getSimpleName() + "{" +
            "type=" + message +
            ",payload=" + new String(payload, Charset.forName("ASCII")) +
            '}';
    }
}
