// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.data;

public enum ENumericSignal {
    ERGO_BIKESPEED, SPO2_1, ERGO_ELEVATION, ERGO_SPEED, ERGO_METS, ERGO_LOAD
}
