/*
 * Checks that NeteaseCrypto.sign turns a JSON body into a URL-encoded params field and a
 * 256-hex-digit encSecKey. Two calls on the same body must give different params. The decoded
 * params must have the length that two padded encryption layers predict. encSecKey, read as a hex
 * number, must be below the class's private MODULUS, which the test reads by reflection.
 */
package com.norbevik.client.service;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NeteaseCryptoTest {
    /**
     * Both groups must cover the whole string under matches(), so any extra field or any uppercase
     * or short key fails the test.
     */
    private static final Pattern FORM = Pattern.compile("params=([A-Za-z0-9%]+)&encSecKey=([0-9a-f]{256})");

    @Test
    void signGivesFormWithFreshKeyEachCall() throws Exception {
        String json = "{\"s\":\"road\"}";
        Matcher a = FORM.matcher(NeteaseCrypto.sign(json));
        Matcher b = FORM.matcher(NeteaseCrypto.sign(json));
        assertTrue(a.matches() && b.matches());
        // The body is the same, so differing ciphertext shows that each call picks its own key or
        // IV.
        assertNotEquals(a.group(1), b.group(1));
        // two AES-CBC/PKCS#7 layers, the inner one base64 before the outer encrypts it
        int inner = (json.length() / 16 + 1) * 16, outer = (4 * ((inner + 2) / 3) / 16 + 1) * 16;
        // For the 12-character body: inner = (12/16+1)*16 = 16 bytes, whose base64 is 4*((16+2)/3)
        // = 24 chars, so outer = (24/16+1)*16 = 32 decoded bytes.
        assertEquals(outer, Base64.getDecoder().decode(URLDecoder.decode(a.group(1), StandardCharsets.UTF_8)).length);
        Field modulus = NeteaseCrypto.class.getDeclaredField("MODULUS");
        modulus.setAccessible(true);
        // MODULUS is private, so setAccessible is needed; get(null) works because the field is
        // static.
        assertTrue(new BigInteger(a.group(2), 16).compareTo((BigInteger) modulus.get(null)) < 0);
    }
}
