// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

public interface ISpo2Device {
    void enableSpO2(boolean enable);
}
