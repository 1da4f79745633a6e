/*
 * Maps UART port choices to channel bytes, 0 to 5 for the serial and wireless ports and 10 to 13
 * for the USB ones. The constructor narrows its int to a byte, and valuesOf narrows its argument
 * the same way before comparing. So an int such as 266 matches as (byte) 10, which is FTDIUSB, and
 * a value with no match returns null.
 */
package com.pax.multilane.dal.entity;

/**
 * Uart端口选择
 */
public enum EUartPort {
    COM1(0x00),
    COM2(0x01),
    WIRELESS(0x02),
    PINPAD(0x03),
    MODEM(0x04),
    WIFI(0x05),
    FTDIUSB(10),
    USBDEV(11),
    USBHOST(12),
    USBCCID(13);
    /**
     * UART端口
     */
    private byte channel;

    private EUartPort(int num) {
        channel = (byte) num;
    }

    /**
     * 取得UART口
     *
     * @return UART口
     */
    public byte getChannel() {
        return channel;
    }

    /**
     * 根据端口取得<code>EUartPort</code>,如果没有则返回<code>null</code>
     *
     * @param channelValue 端口号
     * @return <code>EUartPort</code>
     */
    public static EUartPort valuesOf(int channelValue) {
        for (EUartPort uartPort : values()) {
            if (uartPort.getChannel() == (byte) channelValue) {
                return uartPort;
            }
        }
        return null;
    }
}
