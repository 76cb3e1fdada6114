// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Takes messages from the queue and writes them to the connection, waiting the message delay after each. */
public class MessageWriter<T> implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(MessageWriter.class);

    private final IDeviceConnection connection;
    private final IMessageSerializer<T> serializer;
    private final BlockingQueue<T> queue;
    private Duration messageDelay = Duration.ZERO;

    public MessageWriter(IDeviceConnection connection, IMessageSerializer<T> serializer, BlockingQueue<T> queue) {
        this.connection = connection;
        this.serializer = serializer;
        this.queue = queue;
    }

    public void setMessageDelay(Duration messageDelay) {
        this.messageDelay = messageDelay;
    }

    @Override
    public void run() {
        try {
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            while (!Thread.currentThread().isInterrupted()) {
                serializer.serializeMessage(queue.take(), out);
                Thread.sleep(messageDelay.toMillis());
            }
        } catch (IOException ex) {
            LOG.info("Output of {} ended: {}", Thread.currentThread().getName(), ex.toString());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
