/*
 * Reads one message from a stream: an id byte, then exactly the number of payload bytes that type
 * declares.
 */
package ch.schiller.ergo.device.trackmaster;

import ch.schiller.ecg.dataprocessor.spi.device.IMessageParser;
import ch.schiller.ecg.dataprocessor.spi.device.MessageParseException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

public final class TrackmasterMessageParser implements IMessageParser<TrackmasterMessage> {

	@Override
	public TrackmasterMessage parseMessage(DataInputStream dataIn) throws IOException {
		ETrackmasterMessage type;
		try {
			// Unknown ids are rethrown as MessageParseException. readByte and readFully block
			// until data arrives, and throw EOFException if the stream ends first.
			type = ETrackmasterMessage.fromMessageId(dataIn.readByte());
		} catch (NoSuchElementException ex) {
			throw new MessageParseException(ex.getMessage(), ex);
		}

		byte[] payload = new byte[type.getPayloadSize()];
		dataIn.readFully(payload);
		return new TrackmasterMessage(type, payload);
	}
}
