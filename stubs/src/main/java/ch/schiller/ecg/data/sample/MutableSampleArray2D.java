// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

public final class MutableSampleArray2D implements IMutableSampleList2D {
    private final int[][] values;
    private final byte[][] states;

    private MutableSampleArray2D(int samples, int signals) {
        values = new int[samples][signals];
        states = new byte[samples][signals];
    }

    /** Creates the given number of samples for the signals of the meta data, all values 0. */
    public static MutableSampleArray2D createFilledArray(SignalMetaData2D metaData, int samples) {
        return new MutableSampleArray2D(samples, metaData.signals().size());
    }

    @Override
    public int getValue(int sampleIdx, int signalIdx) {
        return values[sampleIdx][signalIdx];
    }

    @Override
    public void setValue(int sampleIdx, int signalIdx, int value) {
        values[sampleIdx][signalIdx] = value;
    }

    @Override
    public void setState(int sampleIdx, int signalIdx, byte state) {
        states[sampleIdx][signalIdx] = state;
    }
}
