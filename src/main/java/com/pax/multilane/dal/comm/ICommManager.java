package com.pax.multilane.dal.comm;

import com.pax.multilane.dal.entity.EUartPort;

/**
 * getUARTs returns plain strings, while createUART takes an EUartPort key instead.
 */
public interface ICommManager {
    /**
     * 取得本地可用的UART 列表
     *
     * @return 可用的UART 列表
     * @see EUartPort
     */

    public String[] getUARTs();

    /**
     * 创建UART
     *
     * @param key  UART端口
     * @param mode 模式
     * @return 返回IComm的实例
     * @see IComm
     */

    public IComm createUART(EUartPort key, String mode);
}
