// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

public record DeviceIdentification(String name) {
}
