// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.data.event;

public enum EEventType {
    DEVICE_NIBP
}
