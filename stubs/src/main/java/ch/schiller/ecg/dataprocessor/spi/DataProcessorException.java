// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi;

public class DataProcessorException extends RuntimeException {
    public DataProcessorException(String message) {
        super(message);
    }

    public DataProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
