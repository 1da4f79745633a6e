package com.pax.multilane.dal;

import com.pax.multilane.dal.comm.ICommManager;
import com.pax.multilane.dal.printer.IPrinter;
import com.pax.multilane.dal.scanner.IScannerManager;
import com.pax.multilane.dal.system.ISystem;

/**
 * DAL 功能总接口
 * <ul>
 * <li>印表機
 * <li>扫描头
 * <li>串口通讯
 * <li>系统功能
 * </ul>
 */

public interface IDAL {

    /**
     * 印表機功能接口
     *
     * @return 印表機功能接口
     * @see IPrinter
     */
    IPrinter getPrinter();

    /**
     * 扫描功能接口
     *
     * @return 扫描功能接口
     * @see IScannerManager
     */
    IScannerManager getScannerManager();

    /**
     * 通讯接口
     *
     * @return 通讯接口
     * @see ICommManager
     */
    ICommManager getCommManager();

    /**
     * 系统功能接口
     *
     * @return 系统功能接口
     * @see ISystem
     */
    ISystem getSystem();


}
