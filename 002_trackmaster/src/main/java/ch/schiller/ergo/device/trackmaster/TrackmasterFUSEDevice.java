/*
 * Controls a treadmill through a device file by calling the C library's open, ioctl and close
 * through JNA direct mapping. connect opens the path read-write and issues a start request. Speed
 * and elevation are then read and written as integers in tenths through four ioctl requests.
 * disconnect zeroes both targets, issues stop and closes the file. The descriptor doubles as the
 * connection flag, where zero means not connected. No data channel is provided: getDataSources is
 * empty and the error handler is ignored.
 */
package ch.schiller.ergo.device.trackmaster;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.DataProcessorException;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.IChannelBuffer;
import ch.schiller.ecg.dataprocessor.spi.IErrorHandler;
import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.ESpeed;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.ptr.IntByReference;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class TrackmasterFUSEDevice implements ITreadmillDevice {

	/**
	 * Request numbers are packed like the Linux _IOR/_IOW/_IO macros. See cmdId for the bit
	 * layout.
	 */
	private static final int FIOC_GET_SPEED = cmdId(EDirection.READ, 'T', 0, 4); // _IOR('T', 0x00, int)
	private static final int FIOC_SET_SPEED = cmdId(EDirection.WRITE, 'T', 1, 4); // _IOW('T', 0x01, int)
	private static final int FIOC_GET_ELEVATION = cmdId(EDirection.READ, 'T', 2, 4); // _IOR('T', 0x02, int)
	private static final int FIOC_SET_ELEVATION = cmdId(EDirection.WRITE, 'T', 3, 4); // _IOW('T', 0x03, int)
	private static final int FIOC_CMD_START = cmdId(EDirection.NONE, 'T', 4, 0); // _IO('T', 0x04)
	private static final int FIOC_CMD_STOP = cmdId(EDirection.NONE, 'T', 5, 0); // _IO('T', 0x05)
	
	/**
	 * The value passed to the C open call to request read-write access.
	 */
	private static final int O_RDWR = 2;

	static {
		// Binds the static native methods below to functions of the platform C library. This runs
		// once, when the class loads.
		Native.register(Platform.C_LIBRARY_NAME);
	}

	private final ObjectProperty<Integer> patientWeight = new SimpleObjectProperty<>();

	private final SpeedConverter converter = new SpeedConverter();

	private final SignalMetaData2D metaData = new SignalMetaData2D(SignalBandwidthFactory.UNDEFINED,
			EPowerlineFilter.OFF,
			Resolution.ONE_MILLI,
			SamplingFrequency._2HZ,
			Arrays.asList(ENumericSignal.ERGO_ELEVATION,
					ENumericSignal.ERGO_SPEED,
					ENumericSignal.ERGO_METS,
					ENumericSignal.ERGO_LOAD));

	private final ChannelMetaData channelMeta = new ChannelMetaData("treadmill_trend", EDataType.TREND, metaData, 1);

	private final DataDeviceProfile profile = new DataDeviceProfile("TrackMasterFUSE-Profile",
			Arrays.asList(channelMeta),
			ELeadConfiguration.UNDEFINED);

	private final DeviceIdentification deviceId;
	private final String devicePath;
	private final int maxSpeed;
	private final int maxElevation;
	private final ESpeed speedUnit;
	
	/**
	 * Zero means disconnected. It is non-zero only after both open and the start request succeed.
	 */
	private int fd;
	
	public TrackmasterFUSEDevice(DeviceIdentification deviceId, String devicePath, ESpeed speedUnit, int maxSpeed, int maxElevation) {
		this.deviceId = Objects.requireNonNull(deviceId); 
		this.devicePath = Objects.requireNonNull(devicePath);
		this.speedUnit = Objects.requireNonNull(speedUnit);
		this.maxSpeed = maxSpeed;
		this.maxElevation = maxElevation;
	}

	@Override
	public DeviceIdentification getDeviceId() {
		return deviceId;
	}

	@Override
	public boolean isConnected() {
		return fd != 0;
	}

	@Override
	public void setErrorHandler(IErrorHandler errorHandler) {
		// error handler is ignored
	}

	@Override
	public void connect() {
		if (isConnected())
			throw new IllegalStateException("Trackmaster already connected");

		fd = open(devicePath, O_RDWR);

		// open reports failure with -1. Descriptor 0 is also rejected because 0 is the
		// disconnected marker.
		if (fd <= 0) {
			fd = 0;
			throw new DataProcessorException("Error opening trackmaster device at " + devicePath);
		}

		// A null reference is passed as a NULL pointer for requests that carry no argument.
		int result = ioctl(fd, FIOC_CMD_START, null);
		if (result != 0) {
			// The descriptor is closed before it is reset, so a failed start leaves no file open.
			close(fd);
			fd = 0;
			throw new DataProcessorException("Error connecting to trackmaster device: " + result);
		}
	}

	@Override
	public void disconnect() {
		if (!isConnected())
			throw new IllegalStateException("Trackmaster not connected");

		setSpeed(new LoadValue(0, ELoadUnit.KMH));
		setElevation(new LoadValue(0, ELoadUnit.PERCENT));

		// If stop fails, the exception leaves fd set, so isConnected stays true.
		int result = ioctl(fd, FIOC_CMD_STOP, null);
		if (result != 0)
			throw new DataProcessorException("Error disconnecting from trackmaster device: " + result);

		if (fd != 0) {
			close(fd);
			fd = 0;
		}
	}

	@Override
	public LoadValue getSpeed() {
		if (!isConnected())
			throw new IllegalStateException("Speed cannot be read when not connected");

		IntByReference ref = new IntByReference();

		int result = ioctl(fd, FIOC_GET_SPEED, ref);
		if (result != 0)
			throw new DataProcessorException("Error while reading trackmaster speed: " + result);

		// The device reports tenths in its own unit: a raw value of 65 becomes 6.5.
		return new LoadValue(ref.getValue() / 10.0, convertUnit(speedUnit));
	}

	@Override
	public void setSpeed(LoadValue speed) {
		// The speed is converted into the device unit and then truncated to tenths: 6.57 becomes
		// 65.
		double dSpeed = converter.convert(computeCheckedSpeed(speed), speedUnit);
		IntByReference ref = new IntByReference((int) (dSpeed * 10));

		int result = ioctl(fd, FIOC_SET_SPEED, ref);
		if (result != 0)
			throw new DataProcessorException("Error while setting trackmaster speed: " + result);
	}

	@Override
	public LoadValue getElevation() {
		if (!isConnected())
			throw new IllegalStateException("Elevation cannot be read when not connected");

		IntByReference ref = new IntByReference();

		int result = ioctl(fd, FIOC_GET_ELEVATION, ref);
		if (result != 0)
			throw new DataProcessorException("Error while reading trackmaster elevation: " + result);

		return new LoadValue(ref.getValue() / 10.0, ELoadUnit.PERCENT);
	}

	@Override
	public void setElevation(LoadValue elevation) {
		LoadValue correctedElevation = computeCheckedElevation(elevation);
		// The cast happens before multiplying, so only the whole part is scaled. The fraction then
		// rounds to half steps: 7.3 gives 70+5=75, 7.8 gives 80, 7.2 gives 70. Fractions of
		// exactly 0.25 and 0.75 round down.
		int value = (int) correctedElevation.getValue() * 10;

		if (correctedElevation.getValue() % 1 > 0.75)
			value += 10;
		else if (correctedElevation.getValue() % 1 > 0.25)
			value += 5;

		IntByReference ref = new IntByReference(value);

		int result = ioctl(fd, FIOC_SET_ELEVATION, ref);
		if (result != 0)
			throw new DataProcessorException("Error while setting trackmaster elevation: " + result);
	}

	/**
	 * Maps the device's speed unit to the unit attached to values returned by getSpeed.
	 */
	private ELoadUnit convertUnit(ESpeed speedUnit) {
		switch (speedUnit) {
		case kmh:
			return ELoadUnit.KMH;
		case mph:
			return ELoadUnit.MPH;
		default:
			throw new IllegalStateException("Speed must bei either km/h or mph");
		}
	}

	public static native int open(String path, int flags);

	public static native int close(int fd);

	/**
	 * ref may be null for requests without an argument.
	 */
	public static native int ioctl(int fd, int request, IntByReference ref);

	@Override
	public Set<DataDeviceProfile> getProfiles() {
		return Collections.singleton(profile);
	}

	@Override
	public void activateProfile(DataDeviceProfile profile) {
		// Identity comparison: only this instance's profile is accepted.
		if (this.profile != profile)
			throw new IllegalArgumentException("Only the one profile is allowed for treadmill device");
	}

	@Override
	public Set<IChannelBuffer> getDataSources() {
		return Collections.emptySet();
	}

	@Override
	public ObjectProperty<Integer> patientWeightProperty() {
		return patientWeight;
	}

	@Override
	public int getMaxElevation() {
		return maxElevation;
	}

	@Override
	public int getMaxSpeed() {
		return maxSpeed;
	}

	private enum EDirection {
		NONE,
		READ,
		WRITE
	}

	/**
	 * Bits 30–31 hold the direction, 16–29 the argument size, 8–15 the type character and 0–7 the
	 * number. Example: READ, 'T' (0x54), 0, 4 gives 0x80000000|0x40000|0x5400 = 0x80045400.
	 */
	private static int cmdId(EDirection direction, int type, int nr, int size) {
		int cmd = 0;

		cmd |= (direction == EDirection.READ ? 2 : direction == EDirection.WRITE ? 1 : 0) << 30; // ioc-dir
		cmd = cmd | (type << 8); // ioc-type
		cmd = cmd | (nr); // ioc-nr
		cmd = cmd | (size << 16); // ioc-size

		return cmd;
	}

	static class SpeedConverter {

		/**
		 * Maps the value's unit to ESpeed and converts the value through BigDecimal into the
		 * target unit. Units other than km/h or mph throw.
		 */
		public double convert(LoadValue speed, ESpeed speedUnit) {
			return convertUnit(speed.getUnit()).convertToSpeedUnit(speedUnit, BigDecimal.valueOf(speed.getValue()))
					.doubleValue();
		}

		private ESpeed convertUnit(ELoadUnit unit) {
			switch (unit) {
			case KMH:
				return ESpeed.kmh;
			case MPH:
				return ESpeed.mph;
			default:
				throw new IllegalStateException("Speed must bei either km/h or mph");
			}
		}

	}
}
