package ch.schiller.ergo.device.p10;

import static ch.schiller.ecg.data.ENumericSignal.ERGO_BIKESPEED;
import static ch.schiller.ecg.data.ENumericSignal.SPO2_1;
import static ch.schiller.ecg.data.sample.meta.EPowerlineFilter.OFF;
import static ch.schiller.ecg.data.sample.meta.Resolution.ONE;
import static ch.schiller.ecg.data.sample.meta.SamplingFrequency._0_5HZ;
import static ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory.UNDEFINED;
import static ch.schiller.ergo.device.p10.EP10Message.RequestSystolic;
import static ch.schiller.ergo.device.p10.EP10Message.Watt;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.BoundedChannelBuffer;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.IChannelBuffer;
import ch.schiller.ecg.dataprocessor.spi.device.AbstractPeripheralDevice;
import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.ecg.dataprocessor.spi.device.INibpDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ISpo2Device;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.dataprocessor.spi.device.MessageReader;
import ch.schiller.ecg.dataprocessor.spi.device.MessageWriter;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver for the Ergospirometrysystem. <br/><br/>
 *
 * This implementation of the `IBikeDevice` and `INibpDevice` interface bridges the communication between PDMS
 * and the Ergospirometrysystem which uses the P-10 protocol. It provides the connection between the
 * PDMS-client and the P-10 Server. After connecting to the P-10 Server, two threads for sending/receiving
 * messages between the client and the P10 Server are started. Messages received from the P10 Server are
 * passed to the created DataDeviceProfile "P10-Data-Profile" as part of the trend data.
 * <table>
 *     <tbody>
 *     <tr>
 *         <td><b>Signal</b></td>
 *         <td><b>Type</b></td>
 *         <td><b>Sampling Frequency</b></td>
 *     </tr>
 *     <tr>
 *         <td>ERGO_BIKESPEED (rpm)</td>
 *         <td>Trend</td>
 *         <td>0.5Hz (1 sample / 2 seconds)</td>
 *     </tr>
 *     <tr>
 *         <td>SPO2_1</td>
 *         <td>Trend</td>
 *         <td>0.5Hz (1 sample / 2 seconds)</td>
 *     </tr>
 *     </tbody>
 * </table>
 *
 */
public class P10Device extends AbstractPeripheralDevice implements IBikeDevice, INibpDevice, ISpo2Device {

    public static final int BAUDRATE = 4800;
	
    /**
     * At 0.5 Hz, TrendWriter requests and writes one sample every 2000 ms.
     */
    private static final SamplingFrequency TREND_SAMPLING_FREQ = _0_5HZ;
    private static final Logger LOG = LoggerFactory.getLogger(P10Device.class);
    /**
     * These are special values of a 3-digit systolic or diastolic reply. 0 reports a failed
     * measurement and 999 one that is still running. Any other value is a result.
     */
    private static final int NIBP_MEASURE_ERROR = 0;
    private static final int NIBP_MEASURE_ONGOING = 999;

    /**
     * Delay 350ms between each P10-message send to Ergospirometrysystem
     */
    private static final Duration COMMAND_DELAY = Duration.ofMillis(350);

    private final SignalMetaData2D rpmMetaData = new SignalMetaData2D(UNDEFINED, OFF, ONE, TREND_SAMPLING_FREQ,
        Arrays.asList(ERGO_BIKESPEED));
    private final ChannelMetaData rpmChannelMeta = new ChannelMetaData("bike_trend", EDataType.TREND, rpmMetaData, 1);
    /**
     * Each trend channel holds one signal, and its buffer is created with a bound of 20.
     */
    private final IChannelBuffer rpmChannel = new BoundedChannelBuffer(rpmChannelMeta, 20);
    private final SignalMetaData2D spo2MetaData = new SignalMetaData2D(UNDEFINED, OFF, ONE, TREND_SAMPLING_FREQ,
        Arrays.asList(SPO2_1));
    private final ChannelMetaData spo2ChannelMeta = new ChannelMetaData("spo2_trend", EDataType.TREND, spo2MetaData, 1);
    private final IChannelBuffer spo2Channel = new BoundedChannelBuffer(spo2ChannelMeta, 20);
    private final DataDeviceProfile profile = new DataDeviceProfile("P10-Data-Profile", Arrays.asList(rpmChannelMeta,
        spo2ChannelMeta), ELeadConfiguration.UNDEFINED);

    private final P10MessageFactory factory = new P10MessageFactory();
    /**
     * add() on these bounded queues throws IllegalStateException when full: 10 incoming and 50
     * outgoing messages. The trend writer and the NIBP thread wait with put() instead.
     */
    private final BlockingQueue<P10Message> inMessages = new ArrayBlockingQueue<>(10);
    private final BlockingQueue<P10Message> outMessages = new ArrayBlockingQueue<>(50);
    /**
     * Starts at 0 W. The listener added in the constructor turns each change into a queued Watt
     * message.
     */
    private final ObjectProperty<LoadValue> load = new SimpleObjectProperty<>(new LoadValue(0, ELoadUnit.WATT));

    private final int maxLoad;

    private boolean nibpOngoing = false;
    /**
     * Remaining NIBP wait in ms. Polling every 2000 ms gives 90000 / 2000 = 45 systolic requests
     * before the measurement is aborted.
     */
    private int nibpTimeout = 90000;
    private boolean enableSpO2 = false; // SPO2 measuring is disabled by default
    private Thread dataFeederThread;
    private int rpm;
    private int spo2;
    private Consumer<NIBPEvent> onNIBPCompleted; // call back register
    /**
     * Holds the systolic value until a diastolic reply completes the measurement. Null means no
     * systolic value has been received.
     */
    private Integer previousSystolicBP = null;

    public P10Device(DeviceIdentification deviceId, IDeviceConnection deviceConnection, int maxLoad) {
        super(deviceId, deviceConnection);
        this.maxLoad = maxLoad;
        // Every change of the load property queues a new Watt message through loadChanged.
        load.addListener((obs, oldV, newV) -> loadChanged((int) newV.getValue()));
    }

    /**
     * {@inheritDoc}
     *
     * @param connection This implementation is called as part of the connection between the P10-Client
     *                   and the P10-Server. The connection flow is as followed:
     *                   <ul>
     *                      <li>Stop the ongoing Stress-Test, which is indicated with the
     *                      execution of the message {@link EP10Message#Stop}</li>
     *                   </ul>
     *
     *                   After establishing the connection between the client and server (defined in
     *                   {@link AbstractPeripheralDevice#connectImpl(IDeviceConnection)}), the following threads are
     *                   started:
     *                   <ol>
     *                      <li><b>P10-Message-Reader:</b> This thread will handle incoming messages/data from the
     *                      P10 server and add them to the {@link P10Device#inMessages} queue</li>
     *                      <li><b>P10-Message-Writer:</b> This thread will add the elements from
     *                      {@link P10Device#outMessages} queue and send them to the P10 server. The delay between
     *                      each message is 350ms</li>
     *                      <li><b>P10-MessageHandler:</b>This thread reads messages/data in the {@link P10Device#inMessages}
     *                      queue and process them accordingly.</li>
     *                      <li><b>P10-NIBP-Reader:</b> This thread gets triggered several times to check if the NIBP
     *                      value from the P10-Server is available</li>
     *                      <li><b>P10-TrendWriter:</b> This class writes RPM and spo2 data in a certain
     *                      {@link P10Device#TREND_SAMPLING_FREQ} into a sampleList data buffer for visualization in PDMS
     *                      </li>
     *                   </ol>
     */
    @Override
    protected void connectImpl(IDeviceConnection connection) {
        // The reader parses incoming bytes into inMessages. The writer drains outMessages to the
        // connection.
        MessageReader<P10Message> reader = new MessageReader<>(connection, new P10MessageParser(), inMessages);
        MessageWriter<P10Message> writer = new MessageWriter<>(connection, new P10MessageSerializer(), outMessages);
        Runnable messageHandler = () -> handleMessages();
        Runnable nibpRefresh = () -> requestNIBPValue();

        // The writer waits 350 ms between messages sent to the device.
        writer.setMessageDelay(COMMAND_DELAY);

        // The threads start before the Stop messages are queued. The writer sends them as soon as
        // it runs.
        createAndStartDeviceThread(reader, "P10-Message-Reader");
        createAndStartDeviceThread(writer, "P10-Message-Writer");
        createAndStartDeviceThread(messageHandler, "P10-MessageHandler");
        createAndStartDeviceThread(nibpRefresh, "P10-NIBP-Reader");


        // Stop ongoing tests (`F` command) on the Ergospirometrysystem; the message is sent twice
        outMessages.add(factory.createStopMessage());
        outMessages.add(factory.createStopMessage());

        try {
            // Pauses before the trend writer starts queuing RPM requests behind the Stop messages.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            LOG.info("Connecting to P10 based bicycle interrupted", e);
            Thread.currentThread().interrupt();
            // On interrupt this returns without starting the trend writer, so dataFeederThread
            // stays null and disconnect skips it.
            return;
        }

        // Create the thread that handles the new incoming data
        dataFeederThread = new Thread(new TrendWriter(), "P10-TrendWriter");
        dataFeederThread.start();
    }

    @Override
    public synchronized void setLoad(LoadValue load) {
        // Only the checked value reaches the property. Its listener then queues the Watt message.
        this.load.set(computeCheckedLoad(load));
    }

    @Override
    public LoadValue getLoad() {
        // Reading the load requires a connection. setLoad makes no such check.
        if (!isConnected()) {
            throw new IllegalStateException("Load cannot be read when not connected");
        }
        return load.get();
    }

    @Override
    public int getMaxLoad() {
        return maxLoad;
    }

    @Override
    public synchronized void measureNIBP(Consumer<NIBPEvent> onNIBPCompleted) {
        // The callback is invoked exactly once when the measurement ends, with either a result or
        // an error event.
        Objects.requireNonNull(onNIBPCompleted);

        // Only one NIBP measurement may run at a time.
        if (nibpOngoing) {
            throw new IllegalStateException("A NIBP Measurement is already running");
        }

        nibpOngoing = true;
        // Each measurement gets the full 90000 ms before it is aborted.
        nibpTimeout = 90000;
        this.onNIBPCompleted = onNIBPCompleted;

        // Throws IllegalStateException if 50 messages are already waiting to be sent.
        outMessages.add(factory.createRequestNIBPMessage());

        // the systolic pressure is then polled by requestNIBPValue()
    }

    @Override
    public void enableSpO2(boolean enable) {
        // Only controls whether TrendWriter requests SpO2 and writes SpO2 samples. The RPM trend
        // is unaffected.
        enableSpO2 = enable;
    }

    @Override
    public Set<DataDeviceProfile> getProfiles() {
        return Collections.singleton(profile);
    }

    @Override
    public void activateProfile(DataDeviceProfile profile) {
        // Compares by reference, so only the instance returned by getProfiles is accepted.
        if (this.profile != profile) {
            throw new IllegalArgumentException("Only the one profile is allowed for P10 device");
        }
    }

    @Override
    public Set<IChannelBuffer> getDataSources() {
        // Returns a new set on every call.
        HashSet<IChannelBuffer> sources = new HashSet<>();
        sources.add(rpmChannel);
        sources.add(spo2Channel);
        return sources;
    }

    /**
     * Send the 'Start' message and an initial load of 0 watt to the P10-Server
     */
    @Override
    public void start() {
        // The queue is FIFO, so Start is always sent before the initial 0 W load.
        outMessages.add(factory.createStartMessage());
        outMessages.add(factory.createWattMessage(0));
    }

    /**
     * Disconnect from the P-10 client and stop all the threads
     */
    @Override
    public void disconnect() {
        rpm = 0;
        spo2 = 0;
        synchronized (this) {
            nibpOngoing = false;
            // Dropping the callback means a measurement in progress never reports a result.
            onNIBPCompleted = null;
        }
        // Clearing queued requests keeps the Stop messages from waiting behind them.
        outMessages.clear();
        // If the load was not already 0 W, the property listener queues a Watt 0 message before
        // the two Stop messages.
        setLoad(new LoadValue(0, ELoadUnit.WATT));
        outMessages.add(factory.createStopMessage());
        outMessages.add(factory.createStopMessage());

        try {
            // The trend writer is interrupted first so it queues no new requests while the queue
            // drains.
            if (dataFeederThread != null) {
                dataFeederThread.interrupt();
            }
            long startWaiting = System.currentTimeMillis();
            // Waits at most 2000 ms, checking every 100 ms, for the writer to send the remaining
            // messages. Disconnect continues even if some are still queued.
            while (System.currentTimeMillis() - startWaiting < 2000 && !outMessages.isEmpty()) {
                Thread.sleep(100);
            }
            // join has no time limit.
            if (dataFeederThread != null) {
                dataFeederThread.join();
            }
            dataFeederThread = null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("Error closing P10 based bicycle", e);
        }

        // The base class disconnects only after the queue has had time to drain.
        super.disconnect();
    }

    /**
     * This method is called from the {@link #connectImpl(IDeviceConnection)} and handles the incoming data or
     * messages, which is received from the Ergospirometry-Server. Multiple types of messages are identified by
     * the enum-class {@link EP10Message}:
     * <ul>
     *     <li>RPM and SPO2 Messages. Stored in the respective dedicated variable
     *     (e.g. {@link P10Device#rpm} and {@link P10Device#spo2})</li>
     *     <li>NIBP Messages</li>
     * </ul>
     * Any unknown data or message is logged with a debug-log message.
     */
    private void handleMessages() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Blocks until a message arrives. An interrupt ends the loop.
                P10Message message = inMessages.take();
                switch (message.getType()) {
                    case RPM:
                        // The RPM payload is 4 bytes, and only its first three digits are decoded.
                        // A non-digit byte makes the decoder throw NumberFormatException, and the
                        // message is skipped below.
                        rpm = factory.parseIntFrom3ByteValue(message.getPayload());
                        break;
                    case SPO_2:
                        spo2 = factory.parseIntFrom3ByteValue(message.getPayload());
                        break;
                    case Systolic:
                        handleSystolicMessage(message.getPayload());
                        break;
                    case Diastolic:
                        handleDiastolicMessage(message.getPayload());
                        break;

                    default:
                        LOG.debug("Unhandled {}", message.getType());
                        break;
                }
            } catch (NumberFormatException ex) {
                LOG.warn("P10 message with a non-digit value skipped", ex);
            } catch (InterruptedException ex) {
                LOG.info("P10 Message Handler interrupted, exiting...");
                // Setting the interrupt flag again makes the loop condition end the thread.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * This thread method is initiated to request the NIBP values every 2 seconds. Each time {@code
     * requestNIBPValue} is executed, the previous `Systolic` message in {@link #outMessages} is removed and a new
     * `Systolic` message is added.
     */
    private void requestNIBPValue() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(2000);
                if (nibpOngoing) {
                    // remove previous Systolic message
                    outMessages.removeIf(msg -> msg.getType() == RequestSystolic);
                    outMessages.put(factory.createRequestSystolic());
                    nibpTimeout -= 2000;
                    // Abort measuring when timeout is at 0
                    if (nibpTimeout <= 0) {
                        abortMeasuring();
                    }
                }
            } catch (InterruptedException ex) {
                LOG.info("P10-NIBP-Reader interrupted, exiting...");
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Set the NIBP value to default value when timeout is reached
     */
    private synchronized void abortMeasuring() {
        // The handler thread may have ended the measurement since the NIBP thread checked it.
        if (!nibpOngoing) {
            return;
        }
        nibpOngoing = false;
        nibpTimeout = 90000;
        // This is the same error event used when the device reports a failure: NIBP_MEASURE_ERROR
        // with 9999 in the four value fields.
        NIBPEvent errorEvent = new NIBPEvent(EEventType.DEVICE_NIBP, NIBP_MEASURE_ERROR, 9999, 9999, 9999, 9999, null);
        LOG.error("Bloodpressure measuring timeout on P10 device");
        onNIBPCompleted.accept(errorEvent);
        // The callback is cleared after use, so it fires only once per measurement.
        onNIBPCompleted = null;
    }

    /**
     * Handles the systolic value from the P10 server and requests the `Diastolic` values, if the
     * systolic-value is successfully retrieved.
     *
     * @param systolic - ByteArray with the string-character value of the systolic number
     */
    private synchronized void handleSystolicMessage(byte[] systolic) {
        // Systolic replies that arrive outside a measurement are ignored.
        if (!nibpOngoing) {
            return;
        }
        int sys = factory.parseIntFrom3ByteValue(systolic);
        switch (sys) { // wait for next Systolic message when value is marked as `999`
            case NIBP_MEASURE_ERROR -> {
                NIBPEvent errorEvent = new NIBPEvent(EEventType.DEVICE_NIBP, NIBP_MEASURE_ERROR, 9999, 9999, 9999,
                        9999, null);
                nibpOngoing = false;
                LOG.error("Bloodpressure measuring failed on P10 device");
                onNIBPCompleted.accept(errorEvent);
                onNIBPCompleted = null;
            }
            // The measurement is still running. Polling continues and nibpTimeout keeps counting
            // down.
            case NIBP_MEASURE_ONGOING -> {
            }
            default -> {
                // Polling goes on until a diastolic reply ends the measurement. Later systolic
                // replies overwrite this value and queue further diastolic requests.
                previousSystolicBP = sys;
                // ask for the diastolic pressure
                outMessages.add(factory.createRequestDiastolic());
            }
        }
    }

    /**
     * Handles the `Diastolic` message and completes the NIBP measurement with the systolic and diastolic values.
     * An error value reports an error event, `999` means the value is not available yet.
     *
     * @param diastolic - ByteArray with the string-character value of the diastolic number
     */
    private synchronized void handleDiastolicMessage(byte[] diastolic) {
        // A diastolic reply is used only during a measurement and after a systolic value has been
        // stored.
        if (!nibpOngoing || previousSystolicBP == null) {
            return;
        }
        int dia = factory.parseIntFrom3ByteValue(diastolic);
        switch (dia) {
            case NIBP_MEASURE_ERROR -> {
                NIBPEvent errorEvent = new NIBPEvent(EEventType.DEVICE_NIBP, NIBP_MEASURE_ERROR, 9999, 9999, 9999,
                        9999, null);
                nibpOngoing = false;
                onNIBPCompleted.accept(errorEvent);
                onNIBPCompleted = null;
            }
            // The value is not available yet. The next systolic reply queues another diastolic
            // request.
            case NIBP_MEASURE_ONGOING -> {
            }
            default -> {
                // The event has the same shape as the error events, with the stored systolic and
                // this diastolic value replacing two of the 9999 fields.
                NIBPEvent event = new NIBPEvent(EEventType.DEVICE_NIBP, NIBP_MEASURE_ERROR, previousSystolicBP, 9999,
                        dia, 9999, null);
                nibpOngoing = false;
                onNIBPCompleted.accept(event);
                onNIBPCompleted = null;
                previousSystolicBP = null;
            }
        }
    }

    /**
     * This method gets triggered when the Pedal-Load changes. It always deletes the
     * `Watt` message from {@link #outMessages} and sends the new `Watt` message to the P10 server.
     *
     * @param newLoad int value of the Pedal-load
     */
    private void loadChanged(int newLoad) {
        // Only the newest load matters, so any Watt message not yet sent is dropped before the new
        // one is queued.
        outMessages.removeIf(msg -> msg.getType() == Watt);
        // Throws IllegalArgumentException for loads outside 0 to 999.
        outMessages.add(factory.createWattMessage(newLoad));
    }

    /**
     * This class writes RPM and Spo2 data in a certain {@link P10Device#TREND_SAMPLING_FREQ} into a sampleList data buffer
     * for visualization in PDMS
     */
    private final class TrendWriter implements Runnable {
        /**
         * Implements what has to be done on each invocation of the thread method of the
         * Writing-Trend thread.
         */
        @Override
        public void run() {
            LOG.info("Starting P10 trendwriter");
            // 2000 ms per sample at 0.5 Hz.
            long chunkTime = TREND_SAMPLING_FREQ.getMillisecondsForSamples(1);
            long startMillis = System.currentTimeMillis();
            long processedMillis = 0;
            long millisToProcess = 0;

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // The sleep is shortened by the time not yet processed. For example, waking at
                    // 2030 ms processes one chunk, leaves 30 ms, and sleeps 1970 ms next.
                    Thread.sleep(chunkTime - millisToProcess);

                    long currentMillis = System.currentTimeMillis();
                    // Measured from the start time rather than the last wakeup, so sleep overshoot
                    // does not build up as drift.
                    millisToProcess += currentMillis - startMillis - processedMillis;

                    // After a wakeup more than one chunk late, several samples are written back to
                    // back to catch up.
                    while (millisToProcess >= chunkTime) {
                        outMessages.put(factory.createRequestRPMMessage());
                        // Writes the last RPM already received. The reply to the request just
                        // queued arrives later.
                        rpmChannel.writeSamples(createRpmSampleList());

                        if (enableSpO2) {
                            outMessages.put(factory.createRequestSPO2Message());
                            spo2Channel.writeSamples(createSpO2SampleList());
                        }

                        millisToProcess -= chunkTime;
                        processedMillis += chunkTime;
                    }

                } catch (InterruptedException ex) {
                    LOG.info("P10 trendwriter interrupted, exiting...");
                    Thread.currentThread().interrupt();
                }
            }

            LOG.info("P10 trendwriter stopped");
        }

        private IImmutableSampleList2D createRpmSampleList() {
            int rpmSignalIdx = rpmMetaData.getSignalIdx(ERGO_BIKESPEED);
            IMutableSampleList2D list = MutableSampleArray2D.createFilledArray(rpmMetaData, 1);
            // A negative reading is written as 0 with state 0x01. Any other reading is written
            // as-is with state 0x00.
            if (rpm >= 0) {
                list.setValue(0, rpmSignalIdx, rpm);
                list.setState(0, rpmSignalIdx, (byte) 0x00);
            } else {
                list.setValue(0, rpmSignalIdx, 0);
                list.setState(0, rpmSignalIdx, (byte) 0x01);
            }
            return ImmutableSampleList2D.createWithoutClone(list);
        }

        private IImmutableSampleList2D createSpO2SampleList() {
            int spo2SignalIdx = spo2MetaData.getSignalIdx(SPO2_1);
            IMutableSampleList2D list = MutableSampleArray2D.createFilledArray(spo2MetaData, 1);
            // Same rule as for RPM. Negative values become 0 with state 0x01.
            if (spo2 >= 0) {
                list.setValue(0, spo2SignalIdx, spo2);
                list.setState(0, spo2SignalIdx, (byte) 0x00);
            } else {
                list.setValue(0, spo2SignalIdx, 0);
                list.setState(0, spo2SignalIdx, (byte) 0x01);
            }
            return ImmutableSampleList2D.createWithoutClone(list);
        }

    }
}
