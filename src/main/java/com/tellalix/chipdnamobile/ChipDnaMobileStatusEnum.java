/*
 * Public enum of ten states, Idle through PrintingReceipt, without fields or methods.
 */
package com.tellalix.chipdnamobile;

public enum ChipDnaMobileStatusEnum {
    Idle, ConnectingToPinPad, CheckingPinPadConfiguration, UpdatingPinPadConfiguration, UpdatingPinPadFirmware, UpdatingFromTMS, GettingCardDetails, ProcessingTransaction, SettingProperties, PrintingReceipt
}
