/*
 * Holds shared fixed values for the update code: connection and read timeouts of 20000 ms, a
 * 10240-byte buffer size, and temporary suffixes for download files. It also defines task status
 * codes 0 to 4 and failure codes from 201 upward, so a status and a failure reason never share a
 * number. Last come string keys, two result strings and two update-type names.
 */
package com.yunos.fotasdk.util;

/**
 * Every member is public static final with a primitive or string literal value, so each is a
 * compile-time constant copied into the code that uses it; change a value and those callers must
 * be rebuilt.
 */
public class FotaConstants {
    /**
     * 网络连接超时时间，单位：ms
     */
    public static final int CONNECT_TIMEOUT = 20000;

    /**
     * 读取数据超时时间，单位：ms
     */
    public static final int READ_TIMEOUT = 20000;

    /**
     * 缓存大小 10k
     */
    public static final int BUFFER_SIZE = 10240; // 10*1024 10k

    /**
     * 下载时，下载包的临时后缀名
     */
    public static final String TEMP_SUFFIX_NAME = ".fota";

    /**
     * 下载时，下载包的天猫限时后缀名
     */
    public static final String TVTEMP_SUFFIX_NAME = ".tmp";

    /**
     * UpdateTask状态：初始化
     */
    public static final int STATUS_INIT = 0;
    /**
     * UpdateTask状态：下载
     */
    public static final int STATUS_DOWNLOADING = 1;
    /**
     * UpdateTask状态：失败
     */
    public static final int STATUS_ERROR = 2;
    /**
     * UpdateTask状态：取消
     */
    public static final int STATUS_CANCEL = 3;
    /**
     * UpdateTask状态:下载完成
     */
    public static final int STATUS_FINISH = 4;

    /**
     * UpdateTask失败原因：IO操作失败
     */
    public static final int IO_ERROR = 201;
    /**
     * UpdateTask失败原因：不需要更新
     */
    public static final int NOUPDATE_ERROR = 202;
    /**
     * UpdateTask失败原因：网络错误
     */
    public static final int NETWORK_ERROR = 203;
    /**
     * UpdateTask失败原因：网络连接超时
     */
    public static final int TIMEOUT_ERROR = 204;
    /**
     * UpdateTask失败原因：response的code不正确，非200和206
     */
    public static final int RESPONSE_CODE_ERROR = 205;
    /**
     * UpdateTask失败原因：签名验证失败
     */
    public static final int SIGNED_ERROR = 206;
    /**
     * UpdateTask失败原因：解析xml出错
     */
    public static final int XML_ERROR = 207;
    /**
     * UpdateTask失败原因：Task的初始化参数不正确
     */
    public static final int PARAMS_ERROR = 208;
    /**
     * UpdateTask失败原因：存储空间不够
     */
    public static final int STORAGE_ERROR = 210;
    /**
     * UpdateTask失败原因：脱卡升级，split操作失败
     */
    public static final int SPLIT_ERROR = 211;
    /**
     * UpdateTask失败原因：服务器返回的包的版本比当前系统还低
     */
    public static final int LOWER_VERSION_ERROR = 212;
    /**
     * UpdateTask失败原因：同一个包多次失败
     */
    public static final int FAILED_MORE_TIMES_ERROR = 213;
    /**
     * UpdateTask失败原因：其他错误
     */
    public static final int OTHER_ERROR = 250;

    /**
     * Each key's value is the literal name used wherever the key is written or read, so changing
     * one breaks matching against existing data.
     */
    public static final String UPDATE_TYPE_KEY = "updateType";

    public static final String PRODUCT_TYPE_KEY = "productType";

    public static final String PHONE_KEY = "phone";

    public static final String IMEI_KEY = "imei";

    public static final String SYSTEM_KEY = "system";

    public static final String BASE_KEY = "base";

    public static final String ALIYUN_KEY = "aliyun";

    public static final String KERNEL_KEY = "kernel";

    public static final String UUID_KEY = "uuid";

    public static final String APPLIST_KEY = "applist";

    /**
     * These two values are spelled exactly like their constant names, in mixed case.
     */
    public static final String NoError = "NoError";

    public static final String NoUpdateAvailable = "NoUpdateAvailable";
    
    /**
     * Both names share the com.yunos.osupdate prefix and differ only in the last part.
     */
    public static final String FOTA_KEY_NAME = "com.yunos.osupdate.FOTA_UPDATE";
    
    public static final String APP_KEY_NAME = "com.yunos.osupdate.APP_UPDATE";

}
