/*
 * Stand-in for the card reader SDK (no registry serves it): only the members the project calls.
 * A plain stand-in: no reader is reached through it, so a scan finds nothing and nothing connects.
 */
package com.bbpos.bbdevice.ota;

public class NoInternetConnectionException extends Exception {
}
