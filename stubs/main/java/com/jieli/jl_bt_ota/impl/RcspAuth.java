/*
 * 杰理OTA库的替身（stand-in）：该库没有仓库提供，这里只写本插件调用的成员。
 * 设备认证：库发出随机挑战，设备回复 answer(挑战)。
 */
package com.jieli.jl_bt_ota.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class RcspAuth {

    private static long authTimeout = 5000L;

    public static void setAuthTimeout(long timeoutMs) {
        authTimeout = timeoutMs;
    }

    static long getAuthTimeout() {
        return authTimeout;
    }

    /** 挑战的正确回复：挑战的SHA-256摘要的前16字节 */
    public static byte[] answer(byte[] challenge) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(challenge), 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
