// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi;

import ch.schiller.ecg.ELeadConfiguration;

import java.util.List;

public record DataDeviceProfile(String name, List<ChannelMetaData> channels, ELeadConfiguration leadConfiguration) {
}
