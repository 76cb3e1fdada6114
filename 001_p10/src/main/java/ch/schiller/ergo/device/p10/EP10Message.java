package ch.schiller.ergo.device.p10;

import static ch.schiller.ergo.device.p10.EMessageDirection.BikeToPC;
import static ch.schiller.ergo.device.p10.EMessageDirection.PCToBike;

import java.util.NoSuchElementException;

/**
 * This enumeration contains all possible bike messages
 */
public enum EP10Message {
    /**
     * Message ids are single ASCII characters. 'Z', 'O' and 'U' appear in both directions, so a
     * lookup must also match the direction.
     */
    Stop(PCToBike, 'F', 0),
    StartWithoutBPMeasurement(PCToBike, 's', 0),
    Watt(PCToBike, 'W', 3),

    RequestRPM(PCToBike, 'D', 0),
    RequestNIBP(PCToBike, 'S', 0),
    RequestSPO_2(PCToBike, 'Z', 0),
    RequestSystolic(PCToBike, 'O', 0),
    RequestDiastolic(PCToBike, 'U', 0),

    /**
     * The payload size is the number of bytes the parser reads after the id byte. The 3-digit
     * decoder uses only the first three of these four.
     */
    RPM(BikeToPC, 'n', 4),
    SPO_2(BikeToPC, 'Z', 4),
    Systolic(BikeToPC, 'O', 4),
    Diastolic(BikeToPC, 'U', 4),

    ;

    private final byte messageId;
    private final int payloadSize;
    private final EMessageDirection direction;

    private EP10Message(EMessageDirection direction, int messageId, int payloadSize) {
        this.direction = direction;
        // The id is stored as a byte, which holds any of the ASCII characters used here.
        this.messageId = (byte) messageId;
        this.payloadSize = payloadSize;
    }

    public EMessageDirection getDirection() {
        return direction;
    }

    public byte getMessageId() {
        return messageId;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    /**
     * Method gets called to identify the corresponding message for the given direction and message-id
     *
     * @param direction the direction in which the message travels
     * @param messageId is the id that is provided by the first byte of a message
     * @return the desired {@link EP10Message} enum
     * @throws NoSuchElementException if corresponding enum isn't found
     */
    public static EP10Message fromMessageId(EMessageDirection direction, byte messageId) {
        // Scans all constants and returns the first one whose id and direction both match.
        for (EP10Message message : values()) {
            if (message.getMessageId() == messageId && message.getDirection() == direction) {
                return message;
            }
        }

        throw new NoSuchElementException(String.format("No Trackmaster message with id %d", messageId));
    }

}
