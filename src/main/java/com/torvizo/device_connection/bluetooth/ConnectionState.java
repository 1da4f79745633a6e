/*
 * Whether the reader link is up, with a readable label.
 */
package com.torvizo.device_connection.bluetooth;

public enum ConnectionState {
  CONNECTED("Connected"), DISCONNECTED("Disconnected");

  public final String label;

  ConnectionState(String label) {
    this.label = label;
  }
}
