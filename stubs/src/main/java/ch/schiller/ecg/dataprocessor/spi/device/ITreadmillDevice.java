// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

import ch.schiller.ecg.dataprocessor.spi.DataDeviceProfile;
import ch.schiller.ecg.dataprocessor.spi.IChannelBuffer;
import ch.schiller.ecg.dataprocessor.spi.IErrorHandler;

import java.util.Set;

import javafx.beans.property.ObjectProperty;

public interface ITreadmillDevice {
    DeviceIdentification getDeviceId();

    boolean isConnected();

    void setErrorHandler(IErrorHandler errorHandler);

    void connect();

    void disconnect();

    Set<DataDeviceProfile> getProfiles();

    void activateProfile(DataDeviceProfile profile);

    Set<IChannelBuffer> getDataSources();

    LoadValue getSpeed();

    void setSpeed(LoadValue speed);

    LoadValue getElevation();

    void setElevation(LoadValue elevation);

    ObjectProperty<Integer> patientWeightProperty();

    int getMaxSpeed();

    int getMaxElevation();

    /** The speed limited to 0..getMaxSpeed(); a unit other than km/h or mph throws IllegalArgumentException. */
    default LoadValue computeCheckedSpeed(LoadValue speed) {
        if (speed.getUnit() != ELoadUnit.KMH && speed.getUnit() != ELoadUnit.MPH) {
            throw new IllegalArgumentException("Speed must be given in km/h or mph: " + speed);
        }
        return speed.limitedTo(getMaxSpeed());
    }

    /** The elevation limited to 0..getMaxElevation(); a unit other than percent throws IllegalArgumentException. */
    default LoadValue computeCheckedElevation(LoadValue elevation) {
        if (elevation.getUnit() != ELoadUnit.PERCENT) {
            throw new IllegalArgumentException("Elevation must be given in percent: " + elevation);
        }
        return elevation.limitedTo(getMaxElevation());
    }
}
