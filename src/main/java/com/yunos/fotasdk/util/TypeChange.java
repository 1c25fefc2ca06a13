/*
 * Parses trimmed text as an int or a long and turns any failure into 0.
 */
package com.yunos.fotasdk.util;

/**
 * 文本转数字，空或非数字的文本得到0，一个坏字段不影响其余字段的解析
 */
public class TypeChange {

    public static int getStrToInt(String str) {
        try {
            // Catching RuntimeException also covers null, since trim() then throws. So null, "",
            // "x" and out-of-range numbers all give 0, while " 42 " gives 42.
            return Integer.parseInt(str.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static long getStrToLong(String str) {
        try {
            return Long.parseLong(str.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
