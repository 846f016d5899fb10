package com.cyrevel.apollo.servicesdiscover.com;

/**
 * 存放关于Exception的共同数据
 */

public class ComData {

    /**
     * 异常，参数错误
     */
    public static final int IllEGALARGUMENT_EXCEPTION = 101;

    /**
     * 异常，服务广播过程中或者其他网络异常
     */
    public static final int UNKNOWNHOST_EXCETPION = 102;

    /**
     * 异常，参数为空
     */
    public static final int PARAMS_ERROR = 103;

    /**
     * 其他异常
     */
    public static final int UNKNOW_EXCEPTION = 104;

    /**
     * 网络异常
     */
    public static final int NETWORK_EXCEPTION = 105;

    /**
     * 异常，Socket创建时产生的异常
     */
    public static final int SOCKET_EXCEPTION = 106;

    /**
     * 异常，初始化失败
     */
    public static final int INIT_EXCEPTION = 107;

    /**
     * 创建绑定异常
     */
    public static final int CREATE_BOND_EXCEPTION = 108;
    /**
     * 蓝牙设备配对失败
     */
    public static final int PAIRING_EXCEPTION = 108;
    /**
     * 异常，状态
     */
    public static final int STATE_EXCEPTION = 109;
    /**
     * 蓝牙配对过程产生异常
     */
    public static final int BOND_EXCEPTION = 110;

    /**
     *非法IP地址
     */
    public static final String INVALID_IP = "0.0.0.0";

    /**
     * 固定的类型，所有进入项目的设备都是Socket服务
     */
    public static final String SERVICE_TYPE = "_socket._tcp";

}
