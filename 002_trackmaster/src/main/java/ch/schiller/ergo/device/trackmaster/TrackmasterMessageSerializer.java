/*
 * Frames a Trackmaster message on the output stream as a single message-id byte followed by the
 * raw payload bytes, flushing so each message leaves immediately.
 */
package ch.schiller.ergo.device.trackmaster;

import ch.schiller.ecg.dataprocessor.spi.device.IMessageSerializer;

import java.io.DataOutputStream;
import java.io.IOException;

final class TrackmasterMessageSerializer implements IMessageSerializer<TrackmasterMessage> {
  @Override
  public void serializeMessage(TrackmasterMessage message, DataOutputStream dataOut) throws IOException {
    // write(int) emits only the low eight bits of the id.
    dataOut.write(message.getType().getMessageId());
    var payload = message.getPayload();
    if (payload.length > 0) {
      dataOut.write(payload);
    }
    dataOut.flush();
  }
}
