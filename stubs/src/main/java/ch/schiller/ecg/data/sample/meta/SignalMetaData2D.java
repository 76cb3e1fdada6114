// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.data.sample.meta;

import ch.schiller.ecg.data.ENumericSignal;

import java.util.List;

public record SignalMetaData2D(SignalBandwidthFactory bandwidth, EPowerlineFilter powerlineFilter,
    Resolution resolution, SamplingFrequency samplingFrequency, List<ENumericSignal> signals) {

    /** Index of the signal within a sample, or -1 if this meta data has no such signal. */
    public int getSignalIdx(ENumericSignal signal) {
        return signals.indexOf(signal);
    }
}
