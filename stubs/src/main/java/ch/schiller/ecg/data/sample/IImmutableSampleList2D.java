// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.data.sample;

public interface IImmutableSampleList2D {
    int getValue(int sampleIdx, int signalIdx);
}
