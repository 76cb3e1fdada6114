// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;

import java.util.List;

/** A channel that a device writes sample chunks into and the host reads them from. */
public interface IChannelBuffer {
    ChannelMetaData getChannelMetaData();

    void writeSamples(IImmutableSampleList2D samples);

    /** The chunks held now, oldest first. */
    List<IImmutableSampleList2D> getChunks();
}
