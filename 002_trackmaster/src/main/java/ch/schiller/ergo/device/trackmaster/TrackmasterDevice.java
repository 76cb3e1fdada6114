/*
 * Drives a treadmill over a byte connection by resending the current target speed and elevation at
 * a fixed rate. The setters store checked values under the device's monitor. connectImpl starts
 * two threads: a writer that serializes messages from outMessages onto the connection, and a
 * repeater that every cycle snapshots both targets under the same monitor and enqueues either
 * start-belt plus speed or stop-belt, followed by elevation. The profile and channel describe a 2
 * Hz trend channel of four numeric signals.
 */
package ch.schiller.ergo.device.trackmaster;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.BoundedChannelBuffer;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.IChannelBuffer;
import ch.schiller.ecg.dataprocessor.spi.device.AbstractPeripheralDevice;
import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.dataprocessor.spi.device.MessageWriter;
import ch.schiller.ecg.pdms.model.ESpeed;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackmasterDevice extends AbstractPeripheralDevice implements ITreadmillDevice {

	public static final int BAUDRATE = 4800;
	
	private static final Logger LOG = LoggerFactory.getLogger(TrackmasterDevice.class);

	/**
	 * Sleep between repeater cycles, so the targets are resent about four times per second.
	 */
	private static final Duration REPEAT_PERIOD = Duration.ofMillis(250);

	private final SignalMetaData2D metaData = new SignalMetaData2D(SignalBandwidthFactory.UNDEFINED,
			EPowerlineFilter.OFF,
			Resolution.ONE_MILLI,
			SamplingFrequency._2HZ,
			Arrays.asList(ENumericSignal.ERGO_ELEVATION,
					ENumericSignal.ERGO_SPEED,
					ENumericSignal.ERGO_METS,
					ENumericSignal.ERGO_LOAD));

	private final ChannelMetaData channelMeta = new ChannelMetaData("treadmill_trend", EDataType.TREND, metaData, 1);

	private final IChannelBuffer channel = new BoundedChannelBuffer(channelMeta, 20);

	private final DataDeviceProfile profile = new DataDeviceProfile("TrackMaster-Profile",
			Arrays.asList(channelMeta),
			ELeadConfiguration.UNDEFINED);

	private final ObjectProperty<Integer> patientWeight = new SimpleObjectProperty<>();

	private final TrackmasterMessageFactory factory = new TrackmasterMessageFactory();

	/**
	 * put() on this queue waits while all 10 slots are full. Each repeater cycle enqueues two or
	 * three messages.
	 */
	private final BlockingQueue<TrackmasterMessage> outMessages = new ArrayBlockingQueue<>(10);

	/**
	 * Unit the treadmill expects. The repeater converts the stored speed into it before encoding.
	 */
	private final ESpeed speedUnit;
	
	private final int maxSpeed;
	
	private final int maxElevation;
	
	/**
	 * Written by setSpeed and read by the repeater, both while holding the device monitor.
	 */
	private LoadValue speed = new LoadValue(0.0, ELoadUnit.KMH);

	private LoadValue elevation = new LoadValue(0.0, ELoadUnit.PERCENT);

	public TrackmasterDevice(DeviceIdentification deviceId, IDeviceConnection deviceConnection,
			ESpeed speedUnit, int maxSpeed, int maxElevation) {
		super(deviceId, deviceConnection);
		this.speedUnit = speedUnit;
		this.maxSpeed = maxSpeed;
		this.maxElevation = maxElevation;
	}

	@Override
	protected void connectImpl(IDeviceConnection connection) {
		MessageWriter<TrackmasterMessage> writer = new MessageWriter<>(connection, new TrackmasterMessageSerializer(),
				outMessages);
		// The writer is the only consumer of outMessages and the repeater is the only producer
		// here. If writing stalls, the repeater blocks on put once all ten slots are full.
		createAndStartDeviceThread(writer, "Trackmaster-Writer");

		createAndStartDeviceThread(new ParameterMessageRepeater(REPEAT_PERIOD), "Parameter-Repeater");
	}

	@Override
	public void disconnect() {
		// Zeroing both targets first means any repeater cycle that runs before the base disconnect
		// enqueues stop-belt and elevation 0 instead of the last values.
		setSpeed(new LoadValue(0.0, ELoadUnit.KMH));
		setElevation(new LoadValue(0.0, ELoadUnit.PERCENT));

		super.disconnect();
	}

	/**
	 * Synchronized so that the repeater's snapshot never sees a half-updated pair of speed and
	 * elevation.
	 */
	public synchronized void setSpeed(LoadValue speed) {
		this.speed = computeCheckedSpeed(speed);
	}

	public LoadValue getSpeed() {
		return speed;
	}

	public synchronized void setElevation(LoadValue elevation) {
		this.elevation = computeCheckedElevation(elevation);
	}

	public LoadValue getElevation() {
		return elevation;
	}

	public ObjectProperty<Integer> patientWeightProperty() {
		return patientWeight;
	}

	@Override
	public Set<DataDeviceProfile> getProfiles() {
		return Collections.singleton(profile);
	}

	@Override
	public void activateProfile(DataDeviceProfile profile) {
		// Identity comparison: only the exact instance returned by getProfiles is accepted.
		if (this.profile != profile)
			throw new IllegalArgumentException("Only the one profile is allowed for treadmill device");
	}

	@Override
	public Set<IChannelBuffer> getDataSources() {
		// Returns a new mutable set on each call that holds the single channel.
		HashSet<IChannelBuffer> sources = new HashSet<>();
		sources.add(channel);
		return sources;
	}

	private final class ParameterMessageRepeater implements Runnable {

		private final Duration period;

		public ParameterMessageRepeater(Duration period) {
			this.period = period;
		}

		@Override
		public void run() {
			try {
				// Loops until interrupted. An interrupt during sleep or while waiting for queue
				// space ends the loop through the catch below.
				while (!Thread.currentThread().isInterrupted()) {
					sendParameters();
					// Sleeping after sending makes the real period 250 ms plus any time spent
					// blocked on put.
					Thread.sleep(period.toMillis());
				}
			} catch (InterruptedException ex) {
				// Restores the interrupt flag so the thread's owner can still see it.
				Thread.currentThread().interrupt();
				LOG.info("{} interrupted", Thread.currentThread().getName());
			}
		}

		private void sendParameters() throws InterruptedException {
			double speedCopy;
			double elevationCopy;

			// same monitor as the synchronized setters of the device
			synchronized (TrackmasterDevice.this) {
				speedCopy = convertLoadSpeedToDoubleSpeed();
				elevationCopy = elevation.getValue();
			}

			LOG.debug("Send parameters speed={}, elevation={}", speedCopy, elevationCopy);

			// Positive speed gives three messages (start with stop enabled, speed, elevation).
			// Zero gives two (stop, elevation).
			if (speedCopy > 0) {
				outMessages.put(factory.createStartBeltMessage(true));
				outMessages.put(factory.createSpeedMessage(speedCopy));
			} else {
				outMessages.put(factory.createStopBeltMessage());
			}

			outMessages.put(factory.createElevationMessage(elevationCopy));
		}

		private double convertLoadSpeedToDoubleSpeed() {
			ESpeed deviceUnit;
			// Maps the LoadValue unit to ESpeed. Any unit other than km/h or mph, such as PERCENT,
			// throws.
			switch (speed.getUnit()) {
			case KMH:
				deviceUnit = ESpeed.kmh;
				break;
			case MPH:
				deviceUnit = ESpeed.mph;
				break;
			default:
				throw new IllegalStateException("Speed must bei either km/h or mph");
			}

			return deviceUnit.convertToSpeedUnit(speedUnit, BigDecimal.valueOf(speed.getValue())).doubleValue();
		}

	}

	@Override
	public int getMaxElevation() {
		return maxElevation;
	}

	@Override
	public int getMaxSpeed() {
		return maxSpeed;
	}

}
