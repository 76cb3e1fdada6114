// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.data.sample.meta;

public enum SamplingFrequency {
    _0_5HZ(0.5), _2HZ(2);

    private final double hertz;

    SamplingFrequency(double hertz) {
        this.hertz = hertz;
    }

    public long getMillisecondsForSamples(int samples) {
        return Math.round(samples * 1000 / hertz);
    }
}
