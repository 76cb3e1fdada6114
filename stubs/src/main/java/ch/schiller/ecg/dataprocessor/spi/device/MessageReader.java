// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Parses messages from the connection's input into the queue until the input ends or is closed. */
public class MessageReader<T> implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(MessageReader.class);

    private final IDeviceConnection connection;
    private final IMessageParser<T> parser;
    private final BlockingQueue<T> queue;

    public MessageReader(IDeviceConnection connection, IMessageParser<T> parser, BlockingQueue<T> queue) {
        this.connection = connection;
        this.parser = parser;
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    T message = parser.parseMessage(in);
                    if (message != null) {
                        queue.put(message);
                    }
                } catch (MessageParseException ex) {
                    LOG.warn("Skipping unreadable message: {}", ex.getMessage());
                }
            }
        } catch (IOException ex) {
            LOG.info("Input of {} ended: {}", Thread.currentThread().getName(), ex.toString());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
