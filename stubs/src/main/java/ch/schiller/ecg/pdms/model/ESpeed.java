// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.pdms.model;

import java.math.BigDecimal;
import java.math.MathContext;

public enum ESpeed {
    kmh("1"), mph("1.609344");

    /** Kilometres per hour in one unit of this speed. */
    private final BigDecimal kmhPerUnit;

    ESpeed(String kmhPerUnit) {
        this.kmhPerUnit = new BigDecimal(kmhPerUnit);
    }

    /** Converts a speed given in this unit into the target unit. */
    public BigDecimal convertToSpeedUnit(ESpeed target, BigDecimal speed) {
        return speed.multiply(kmhPerUnit).divide(target.kmhPerUnit, MathContext.DECIMAL64);
    }
}
