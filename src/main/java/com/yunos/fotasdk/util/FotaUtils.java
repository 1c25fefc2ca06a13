/*
 * Helpers shared by the downloaders: one names a local file after a URL, the other turns the
 * server's size text into a byte count.
 */
package com.yunos.fotasdk.util;

/**
 * 下载器公用的工具函数
 */
public class FotaUtils {

    /**
     * 取url路径的最后一段(不含查询参数)作为本地文件名
     */
    public static String getFileName(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * xml中Size文本对应的字节数，缺失或非数字时为0
     */
    public static long computeFileSize(String size) {
        return TypeChange.getStrToLong(size);
    }
}
