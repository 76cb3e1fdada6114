/*
 * Lists the one-byte message ids of the treadmill protocol, grouped as commands to the treadmill,
 * acknowledgements, transmission requests and real-time responses. Each id is paired with the
 * number of payload bytes that follow it on the wire. The parser reads an id byte, resolves it
 * through fromMessageId and then reads exactly getPayloadSize bytes. The factory picks constants
 * from the first group for outgoing messages.
 */
package ch.schiller.ergo.device.trackmaster;

import java.util.NoSuchElementException;

public enum ETrackmasterMessage {

	// PC to Treadmill commands
	StartBeltWithStopEnabled(0xA0, 0),

	StartBeltWithStopDisabled(0xA1, 0),

	StopBelt(0xA2, 0),

	/**
	 * A payload of 4 holds four ASCII digits, as built by the message factory.
	 */
	SetSpeed(0xA3, 4),

	SetElevation(0xA4, 4),

	SetTime(0xA5, 4),

	SetProtocol(0xA6, 2),

	SetStage(0xA7, 2),

	ResetDistance(0xA8, 0),

	SetWeight(0xA9, 4),

	AutoStop(0xAA, 0),

	AutoCoolDown(0xAB, 0),

	ToggleTransmitAck(0xAC, 0),

	// Treadmill to PC acknowledgements
	AckStartBeltWithStopEnabled(0xB0, 0),

	AckStartBeltWithStopDisabled(0xB1, 0),

	AckStopBelt(0xB2, 0),

	AckSetSpeed(0xB3, 0),

	AckSetElevation(0xB4, 0),

	AckSetStageTime(0xB5, 0),

	AckSetProtocol(0xB6, 0),

	AckSetStage(0xB7, 0),

	AckResetDistance(0xB8, 0),

	AckSetWeight(0xB9, 0),

	AckAutoStop(0xBA, 0),

	AckAutoCoolDown(0xBB, 0),

	AckToggleTransmitAck(0xBC, 0),

	InputOutOfRange(0xBE, 0),

	IllegalCommand(0xBF, 0),

	// Treadmill to PC transmission commands
	XmitBeltStatus(0xC0, 0),

	XmitCurrentActualSpeed(0xC1, 0),

	XmitCurrentActualElevation(0xC2, 0),

	XmitCurrentSpeed(0xC3, 0),

	XmitCurrentElevation(0xC4, 0),

	XmitCurrentTime(0xC5, 0),

	XmitCurrentTotalTime(0xC6, 0),

	XmitCurrentDistance(0xC7, 0),

	XmitCurrentProtocol(0xC8, 0),

	XmitCurrentStage(0xC9, 0),

	XmitCurrentWeight(0xCA, 0),

	XmitCurrentCalories(0xCB, 0),

	XmitCurrentTotalVO2(0xCC, 0),

	XmitCurrentMets(0xCD, 0),

	// Treadmill to PC responses during real time transmission
	BeltStatus(0xD0, 1),

	CurrentActualSpeed(0xD1, 4),

	CurrentActualElevation(0xD2, 4),

	CurrentSpeed(0xD3, 4),

	CurrentElevation(0xD4, 4),

	CurrentTime(0xD5, 4),

	CurrentTotalTime(0xD6, 4),

	CurrentDistance(0xD7, 4),

	CurrentProtocol(0xD8, 2),

	CurrentStage(0xD9, 2),

	CurrentWeight(0xDA, 4),

	CurrentCalories(0xDB, 4),

	CurrentTotalVO2(0xDC, 4),

	CurrentMets(0xDD, 4);

	private final byte messageId;

	private final int payloadSize;

	private ETrackmasterMessage(int messageId, int payloadSize) {
		// Ids above 0x7F become negative after the cast, for example 0xA0 is stored as -96.
		// Lookups still match because fromMessageId compares byte to byte.
		this.messageId = (byte) messageId;
		this.payloadSize = payloadSize;
	}

	public byte getMessageId() {
		return messageId;
	}

	public int getPayloadSize() {
		return payloadSize;
	}

	/**
	 * Linear search over all constants. Every id listed here is distinct, so the first match is
	 * the only match.
	 */
	public static ETrackmasterMessage fromMessageId(byte messageId) {
		for (ETrackmasterMessage message : ETrackmasterMessage.values()) {
			if (message.getMessageId() == messageId) {
				return message;
			}
		}
		// %d prints the signed byte, so an unknown 0xEE appears as -18.
		throw new NoSuchElementException(String.format("No Trackmaster message with id %d", Byte.valueOf(messageId)));
	}

}
