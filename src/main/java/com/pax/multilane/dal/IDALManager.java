package com.pax.multilane.dal;

/**
 * DAL管理接口
 *
 */

public interface IDALManager {


    /**
     * 初始化并获取IDAL实例
     *
     * @return IDAL
     * @throws Exception 初始化异常
     * @see IDAL
     */

    public IDAL getDAL() throws Exception;

}
