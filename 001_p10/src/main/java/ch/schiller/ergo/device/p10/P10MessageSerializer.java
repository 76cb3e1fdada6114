package ch.schiller.ergo.device.p10;

import ch.schiller.ecg.dataprocessor.spi.device.IMessageSerializer;

import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class P10MessageSerializer implements IMessageSerializer<P10Message> {

    private static final Logger LOG = LoggerFactory.getLogger(P10MessageSerializer.class);

    /**
     * Every outgoing message ends with a carriage return.
     */
    private static final byte CR = 0x0D;

    /**
     * Write a {@link P10Message} in a {@link DataOutputStream}
     *
     * @param message {@link P10Message} that gets sent to the P-10 server
     * @param dataOut {@link DataOutputStream} that fetches the {@link P10Message}
     * @throws IOException if there's any problems with the data output stream.
     */
    @Override
    public void serializeMessage(P10Message message, DataOutputStream dataOut) throws IOException {
        // Logs six digits of the millisecond clock, positions 7 to 12, as a short timestamp.
        LOG.debug("{} ms Writing message: {}", String.valueOf(System.currentTimeMillis()).substring(7,13), message);

        // Writes the $cmd id as first byte to the dataStream.
        dataOut.write(message.getType().getMessageId());
        // Writes the $cmd values as following byte(s) to the dataStream
        byte[] payload = message.getPayload();
        // An empty payload adds nothing, so such a frame is id plus CR, 2 bytes. A Watt frame is
        // id, three digits and CR, 5 bytes.
        if (payload.length > 0) {
            dataOut.write(payload);
        }
        // Writes the CR as last byte to the dataStream.
        dataOut.write(CR);
        // Flushing makes each message leave at once, before the writer's delay starts.
        dataOut.flush();

    }
}
