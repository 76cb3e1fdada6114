// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.data.sample;

public final class ImmutableSampleList2D implements IImmutableSampleList2D {
    private final IImmutableSampleList2D samples;

    private ImmutableSampleList2D(IImmutableSampleList2D samples) {
        this.samples = samples;
    }

    /** Wraps the list without copying it; the caller must not change it afterwards. */
    public static ImmutableSampleList2D createWithoutClone(IImmutableSampleList2D samples) {
        return new ImmutableSampleList2D(samples);
    }

    @Override
    public int getValue(int sampleIdx, int signalIdx) {
        return samples.getValue(sampleIdx, signalIdx);
    }
}
