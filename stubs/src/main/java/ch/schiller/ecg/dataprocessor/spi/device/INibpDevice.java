// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi.device;

import ch.schiller.ecg.pdms.model.event.NIBPEvent;

import java.util.function.Consumer;

public interface INibpDevice {
    /** Starts a blood pressure measurement; its result or error goes to the callback. */
    void measureNIBP(Consumer<NIBPEvent> onNIBPCompleted);
}
