/*
 * Reads one incoming message: an id byte, looked up among the BikeToPC messages, followed by
 * exactly that message's payload size in bytes.
 */
package ch.schiller.ergo.device.p10;

import ch.schiller.ecg.dataprocessor.spi.device.IMessageParser;
import ch.schiller.ecg.dataprocessor.spi.device.MessageParseException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

public final class P10MessageParser implements IMessageParser<P10Message> {
    @Override
    public P10Message parseMessage(DataInputStream dataIn) throws IOException {
        final EP10Message type;
        try {
            byte typeByte = dataIn.readByte();

            // A zero byte yields null instead of a message, and no payload is read.
            if(typeByte == 0){
                return null;
            }
            type = EP10Message.fromMessageId(EMessageDirection.BikeToPC,typeByte);
        } catch (NoSuchElementException ex) {
            // An unknown id becomes a MessageParseException, and its payload bytes are left
            // unread.
            throw new MessageParseException(ex.getMessage(), ex);
        }

        byte[] payload = new byte[type.getPayloadSize()];
        dataIn.readFully(payload);

        return new P10Message(type, payload);
    }
}
