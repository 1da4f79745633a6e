package com.pax.multilane.dal.comm;

import com.pax.multilane.dal.entity.EConnectStatus;
import com.pax.multilane.dal.exceptions.CommException;

/**
 * 通用串口通讯接口
 */
public interface IComm {

    /**
     * 打开串口
     *
     * @throws CommException 打开串口, 可能发生的异常
     * @see CommException
     */

    public void connect() throws CommException;

    public void disconnect() throws CommException;

    /**
     * Reports DISCONNECTED, CONNECTING or CONNECTED.
     */
    public EConnectStatus getConnectStatus();

    /**
     * These setters take milliseconds, while the recv overloads below take seconds, so values
     * cannot be passed between them unchanged.
     */
    public void setConnectTimeout(int millis);

    public int getConnectTimeout();

    public void setSendTimeout(int millis);

    public int getSendTimeout();

    public void setRecvTimeout(int millis);

    public int getRecvTimeout();

    public void cancelRecv();

    public void reset();

    /**
     * 发送串口数据
     *
     * @param data 发送的byte[]数据
     * @throws CommException 发送时的exception
     * @see CommException
     */

    public void send(byte[] data) throws CommException;

    /**
     * 发送串口数据，不做检查
     *
     * @param data 发送的byte[]数据
     * @throws CommException CommException 发送时的exception
     */

    public void sendNoCheck(byte[] data) throws CommException;

    /**
     * 从串口获得数据
     *
     * @param waitingSeconds 等待接收的时长
     * @param timeOutSeconds 超时时长
     * @return bytearray 返回的byte array数据
     * @throws CommException 接收时的exception
     */


    public byte[] recv(int waitingSeconds, int timeOutSeconds) throws CommException;

    /**
     * 从串口获得数据
     *
     * @param waitingSeconds 等待接收的时长
     * @return 接收的byte数据
     * @throws CommException 接收时的exception
     */


    public byte[] recv(int waitingSeconds) throws CommException;

    /**
     * 以非阻塞方式获得串口数据
     *
     * @return 接收的byte数据
     * @throws CommException
     */


    public byte[] recvNonBlocking() throws CommException;

    /**
     * 检查串口状态
     *
     * @return 串口状态
     * @throws CommException 串口异常抛出
     */


    public byte portCheck() throws CommException;

    /**
     * USB状态检查
     *
     * @return USB状态
     */
    int getUSBStatus();

}
