/*
 * Distinguishes outgoing from incoming messages, since some ids occur both ways.
 */
package ch.schiller.ergo.device.p10;

enum EMessageDirection {
    PCToBike, BikeToPC
}
