/*
 * Builds outgoing treadmill messages and encodes speed and elevation as four ASCII decimal digits
 * in tenths.
 */
package ch.schiller.ergo.device.trackmaster;

final class TrackmasterMessageFactory {

	private static final byte[] EMPTY_PAYLOAD = new byte[0];

	TrackmasterMessageFactory() {
	}

	TrackmasterMessage createSpeedMessage(double speed) {
		if (speed < 0)
			throw new IllegalArgumentException("Speed cannot be negative");
		
		// Rounds to the nearest tenth: 6.46 becomes 64.6, which becomes 65, sent as 0065.
		int value = (int) Math.round(speed * 10);
		return new TrackmasterMessage(ETrackmasterMessage.SetSpeed, convertTo4ASCIIDigits(value));
	}

	TrackmasterMessage createElevationMessage(double elevation) {
		if (elevation < 0)
			throw new IllegalArgumentException("Elevation cannot be negative");
		
		// Elevation snaps to half steps: 3.6 gives 30+5=35, sent as 0035. 3.9 gives 40.
		int value = ((int) elevation) * 10;
		if (elevation % 1 > 0.75)
			value += 10;
		else if (elevation % 1 > 0.25)
			value += 5;

		return new TrackmasterMessage(ETrackmasterMessage.SetElevation, convertTo4ASCIIDigits(value));
	}

	TrackmasterMessage createStopBeltMessage() {
		return new TrackmasterMessage(ETrackmasterMessage.StopBelt, EMPTY_PAYLOAD);
	}

	TrackmasterMessage createStartBeltMessage(boolean emergencyStopEnabled) {
		return new TrackmasterMessage(emergencyStopEnabled ? ETrackmasterMessage.StartBeltWithStopEnabled
				: ETrackmasterMessage.StartBeltWithStopDisabled, EMPTY_PAYLOAD);
	}

	private byte[] convertTo4ASCIIDigits(int value) {
		byte[] asciiDigits = new byte[4];
		// Only the last four digits are kept, so 12345 is sent as 2345. Adding 48 gives the ASCII
		// code of the digit.
		asciiDigits[0] = (byte) (value % 10000 / 1000 + 48);
		asciiDigits[1] = (byte) (value % 1000 / 100 + 48);
		asciiDigits[2] = (byte) (value % 100 / 10 + 48);
		asciiDigits[3] = (byte) (value % 10 + 48);

		return asciiDigits;
	}

}
