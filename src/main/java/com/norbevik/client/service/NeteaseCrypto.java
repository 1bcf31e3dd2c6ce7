/*
 * Builds the form body of the service's encrypted "weapi" calls: the JSON text is AES-encrypted
 * twice, first with a fixed key and then with a random one, and the random key travels beside it
 * RSA-encrypted to the service's public key. A new random key is drawn for every call.
 */
package com.norbevik.client.service;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

public class NeteaseCrypto {
    private static final String NONCE = "0CoJUm6Qyw8W8jud";
    private static final String IV = "0102030405060708";
    private static final BigInteger EXPONENT = BigInteger.valueOf(0x010001);
    private static final BigInteger MODULUS = new BigInteger("00e0b509f6259df8642dbc35662901477df22677ec152b5ff68ace615bb7b725152b3ab17a876aea8a5aa76d2e417629ec4ee341f56135fccf695280104e0312ecbda92557c93870114af6c9d05c4f7f0c3685b7a46bee255932575cce10b424d813cfe4875d3e82047b97ddef52741d546b8e289dc6935b3ece0462db0a22b8e7", 16);
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Returns "params=<url-encoded base64>&encSecKey=<256 hex digits>". */
    public static String sign(String json) throws Exception {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) key.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        String params = aes(aes(json, NONCE), key.toString());
        // Plain RSA over the reversed key read as a big-endian number, hex left-padded to 256.
        BigInteger m = new BigInteger(1, key.reverse().toString().getBytes(StandardCharsets.UTF_8));
        String enc = m.modPow(EXPONENT, MODULUS).toString(16);
        enc = "0".repeat(256 - enc.length()) + enc;
        return "params=" + URLEncoder.encode(params, StandardCharsets.UTF_8) + "&encSecKey=" + enc;
    }

    // AES-128-CBC, PKCS#7 padding (PKCS5Padding in Java), fixed IV, base64 out
    private static String aes(String text, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
