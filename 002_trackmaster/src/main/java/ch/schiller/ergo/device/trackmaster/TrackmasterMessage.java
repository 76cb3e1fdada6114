/*
 * Pairs a protocol message type with its payload bytes, and is built by both the factory and the
 * parser.
 */
package ch.schiller.ergo.device.trackmaster;

import java.nio.charset.Charset;

public final class TrackmasterMessage {

	private final ETrackmasterMessage message;

	private final byte[] payload;

	TrackmasterMessage(ETrackmasterMessage message, byte[] payload) {
		this.message = message;
		this.payload = payload;
	}

	public ETrackmasterMessage getType() {
		return message;
	}

	public byte[] getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		// The payload is decoded as ASCII, so a speed message from the factory shows digits such
		// as 0065.
		return getClass().getSimpleName() + "{type=" + message + ",payload=" + new String(payload, Charset.forName("ASCII")) + '}';
	}
}
