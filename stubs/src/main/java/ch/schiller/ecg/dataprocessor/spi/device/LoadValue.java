// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

/** A load, speed or elevation in its unit; two are equal when value and unit are. */
public record LoadValue(double value, ELoadUnit unit) {
    public double getValue() {
        return value;
    }

    public ELoadUnit getUnit() {
        return unit;
    }

    /** This value limited to 0..max, in the same unit; the computeChecked methods share it. */
    LoadValue limitedTo(int max) {
        return new LoadValue(Math.max(0, Math.min(max, value)), unit);
    }
}
