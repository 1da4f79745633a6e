package com.torvizo.device_connection.bluetooth;

public enum BluetoothConnectionState {
  CONNECTED("Connected"), DISCONNECTED("Disconnected");

  public final String label;

  BluetoothConnectionState(String label) {
    this.label = label;
  }
}
