// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

public interface IBikeDevice {
    /** Starts the stress test on the device. */
    void start();

    void setLoad(LoadValue load);

    LoadValue getLoad();

    /** Highest load in watt. */
    int getMaxLoad();

    /** The load limited to 0..getMaxLoad(); a unit other than watt throws IllegalArgumentException. */
    default LoadValue computeCheckedLoad(LoadValue load) {
        if (load.getUnit() != ELoadUnit.WATT) {
            throw new IllegalArgumentException("Load must be given in watt: " + load);
        }
        return load.limitedTo(getMaxLoad());
    }
}
