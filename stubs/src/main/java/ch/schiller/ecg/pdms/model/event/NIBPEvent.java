// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;

/** A blood pressure result; 9999 marks a value that was not measured. */
public record NIBPEvent(EEventType type, int code, int systolic, int mean, int diastolic, int pulse,
    Object source) {
}
