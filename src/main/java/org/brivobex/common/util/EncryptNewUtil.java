/*
 * Encrypts record text with AES under the hex key held in FMpcRequestConfig.recordAesKey and
 * returns the ciphertext as Base64, so that key must be set before the first call.
 */
package org.brivobex.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import app.util.AesUtils;
import app.util.ByteUtils;
import org.brivobex.common.config.FMpcRequestConfig;
import org.brivobex.common.exception.FMpcException;

public class EncryptNewUtil {

    /**
     * AES加密，密钥为FMpcRequestConfig.recordAesKey，返回Base64
     */
    public static String aesEncrypt(String data) {
        try {
            // Any exception from decoding the key or from encrypting is rethrown as FMpcException,
            // with the original kept as its cause.
            byte[] key = ByteUtils.fromHex(FMpcRequestConfig.recordAesKey);
            return Base64.getEncoder().encodeToString(AesUtils.encrypt(data.getBytes(StandardCharsets.UTF_8), key));
        } catch (Exception e) {
            throw new FMpcException("记录加密失败", e);
        }
    }
}
