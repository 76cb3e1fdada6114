/*
 * Builds the outgoing P10Message values and converts between ints and three ASCII decimal digits.
 * Command messages carry a shared empty payload, while the Watt message carries the load as three
 * digits. parseIntFrom3ByteValue reads the first three bytes of a received payload back into an
 * int.
 */
package ch.schiller.ergo.device.p10;

import static ch.schiller.ergo.device.p10.EP10Message.RequestDiastolic;
import static ch.schiller.ergo.device.p10.EP10Message.RequestNIBP;
import static ch.schiller.ergo.device.p10.EP10Message.RequestRPM;
import static ch.schiller.ergo.device.p10.EP10Message.RequestSPO_2;
import static ch.schiller.ergo.device.p10.EP10Message.RequestSystolic;
import static ch.schiller.ergo.device.p10.EP10Message.StartWithoutBPMeasurement;
import static ch.schiller.ergo.device.p10.EP10Message.Stop;
import static ch.schiller.ergo.device.p10.EP10Message.Watt;

final class P10MessageFactory {

    /**
     * A single zero-length array is shared by every payload-less message; it has no elements that
     * could be changed.
     */
    private static final byte[] EMPTY_PAYLOAD = new byte[0];

    P10Message createStartMessage() {
        return new P10Message(StartWithoutBPMeasurement, EMPTY_PAYLOAD);
    }

    P10Message createStopMessage() {
        return new P10Message(Stop, EMPTY_PAYLOAD);
    }

    /**
     * Create the Watt message with the value for the watt-load
     *
     * @param watt 0 - 999
     * @return {@link P10Message}
     */
    P10Message createWattMessage(int watt) {
        // The range matches three decimal digits; for example, 1000 would need a fourth.
        if (watt < 0 || watt > 999) {
            throw new IllegalArgumentException("Watt must be between 0 and 999");
        }

        return new P10Message(Watt, convertIntTo3Byte(watt));
    }

    P10Message createRequestRPMMessage() {
        return new P10Message(RequestRPM, EMPTY_PAYLOAD);
    }

    P10Message createRequestSPO2Message() {
        return new P10Message(RequestSPO_2, EMPTY_PAYLOAD);
    }

    P10Message createRequestNIBPMessage() {
        return new P10Message(RequestNIBP, EMPTY_PAYLOAD);
    }

    P10Message createRequestSystolic() {
        return new P10Message(RequestSystolic, EMPTY_PAYLOAD);
    }

    P10Message createRequestDiastolic() {
        return new P10Message(RequestDiastolic, EMPTY_PAYLOAD);
    }

    byte[] convertIntTo3Byte(int value) {
        if (value < 0 || value > 999) {
            throw new IllegalArgumentException("Value not in range [0-999]: " + value);
        }

        byte[] data = new byte[3];
        // For example, 245 becomes 2+48, 4+48 and 5+48, which are the ASCII bytes of "245".
        data[0] = (byte) ((value / 100) + 48); // ASCII digit '0' - '9'
        data[1] = (byte) (((value % 100) / 10) + 48); // ASCII digit '0' - '9'
        data[2] = (byte) ((value % 10) + 48); // ASCII digit '0' - '9'

        return data;
    }

    int parseIntFrom3ByteValue(byte[] message) {
        // Each byte is read as a char and parsed as a single digit, so a non-digit byte makes
        // parseInt throw NumberFormatException. Bytes after the third are ignored, so a four-byte
        // payload "0605" reads as 60.
        int value = 100 * Integer.parseInt(Character.valueOf((char) message[0]).toString());
        value += 10 * Integer.parseInt(Character.valueOf((char) message[1]).toString());
        value += Integer.parseInt(Character.valueOf((char) message[2]).toString());

        return value;
    }

}
