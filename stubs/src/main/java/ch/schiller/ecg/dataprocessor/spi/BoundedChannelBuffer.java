// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/** Keeps the newest chunks up to its bound; a chunk written beyond it drops the oldest. */
public class BoundedChannelBuffer implements IChannelBuffer {
    private final ChannelMetaData metaData;
    private final int bound;
    private final Deque<IImmutableSampleList2D> chunks = new ArrayDeque<>();

    public BoundedChannelBuffer(ChannelMetaData metaData, int bound) {
        this.metaData = metaData;
        this.bound = bound;
    }

    @Override
    public ChannelMetaData getChannelMetaData() {
        return metaData;
    }

    @Override
    public synchronized void writeSamples(IImmutableSampleList2D samples) {
        if (chunks.size() == bound) {
            chunks.removeFirst();
        }
        chunks.addLast(samples);
    }

    @Override
    public synchronized List<IImmutableSampleList2D> getChunks() {
        return List.copyOf(chunks);
    }
}
