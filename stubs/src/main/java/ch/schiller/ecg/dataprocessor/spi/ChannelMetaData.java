// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

public record ChannelMetaData(String name, EDataType dataType, SignalMetaData2D signalMetaData, int samplesPerChunk) {
}
