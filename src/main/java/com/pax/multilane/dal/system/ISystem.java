package com.pax.multilane.dal.system;

import com.pax.multilane.dal.entity.EBeepMode;
import com.pax.multilane.dal.entity.ELedLightMode;
import com.pax.multilane.dal.entity.ELedMode;
import com.pax.multilane.dal.entity.ModuleInfo;

import java.util.Map;

/**
 * System and device controls such as time, serial number, beeper, LEDs, status and navigation
 * bars, key locks and Bluetooth settings.
 */
public interface ISystem {

    /***
     * 获取当前底层版本号
     * @return  versionName
     */
    String getDALVersion();

    /***
     * 获取机器里高级库的详情
     * @return ModuleInfo
     */
    ModuleInfo getModuleInfo();

    /***
     * 设置系统时间
     * @param dateTime 时间
     */
    void setDateTime(String dateTime);

    /**
     * 获取系统时间
     * @return 时间
     */
    String getDateTime();

    /**
     * 获取序列号
     * @return 设备序列号
     */
    String getSn();

    /***
     * 检查电池状态
     * @return 电池状态
     */
    int batteryCheck();

    /**
     * 铃声
     *
     * @param eTone 蜂鸣方式
     * @param activateTime 蜂鸣时间
     */
    void beep(EBeepMode eTone, int activateTime);

    /**
     * LED控制
     * @param pattern 模式
     * @param mode 灯模式
     */
    void ledControl(ELedLightMode pattern, ELedMode mode);

    /**
     * 音频播放
     * @param audioPath 音频路径
     * @param loop 循环次数
     */
    void soundPlay(String audioPath, int loop);

    /**
     * iCC灯控制
     * @param mode 灯模式
     */
    void iccLight(ELedMode mode);

    /**
     * MAG灯控制
     * @param mode 灯模式
     */
    void magLight(ELedMode mode);

    /**
     * PiccLogo灯控制
     * @param mode 灯模式
     */
    void piccLogo(ELedMode mode);

    /***
     * 重启机器
     */
    void reboot();

    /**
     * 设置状态栏是否禁用
     * @param disabled true为禁用
     */
    void setStatusBarDisable(boolean disabled);

    /**
     * 设置状态栏是否隐藏
     * @param status true为隐藏
     */
    void setStatusBarInvisible(boolean status);

    /**
     * 设置HOME键是否禁用
     * @param status true为禁用
     */
    void setHomeKeyDisable(boolean status);

    /**
     * 设置RECENT键是否禁用
     * @param status true为禁用
     */
    void setRecentKeyDisable(boolean status);

    /**
     * 设置导航栏隐藏
     * @param status true为隐藏，false为显示
     */
    void setNavigationBarInvisible(boolean status);

    /**
     * 校验设置密码
     * @param userPwd 密码
     * @return false密码认证失败，true密码认证成功
     */
    boolean checkSettingsPassword(String userPwd);

    /**
     * 设置蓝牙配对时是否允许访问通信录
     * @param status 是否允许
     */
    void allowAccessContactsBtPairing(boolean status);

    /**
     * 设置飞行模式下是否允许打开蓝牙
     * @param status 是否允许
     */
    void allowBtOpenAirplane(boolean status);

    /**
     * Keys and values are passed through as strings; their meaning is defined by the
     * implementation.
     */
    void setHwScannerSettings(Map<String, String> values);

    /**
     * The mode is a plain int with no constants declared in this interface.
     */
    void setScanResultMode(int mode);

    /***
     * 获取终端硬件信息
     * @return Map<Integer,String> 设备信息
     */
    Map<Integer, String> getTermInfo();
}
