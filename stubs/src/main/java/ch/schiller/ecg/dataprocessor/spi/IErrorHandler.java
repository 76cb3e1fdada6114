// Stand-in for the host application's class of the same name; see README.md.
package ch.schiller.ecg.dataprocessor.spi;

/** Told of an error that ended one of a device's threads. */
public interface IErrorHandler {
    void handleError(Throwable error);
}
