package com.norbevik.client.service;

import org.junit.jupiter.api.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NeteaseCryptoTest {
    private static final Pattern FORM = Pattern.compile("params=([A-Za-z0-9%]+)&encSecKey=([0-9a-f]{256})");

    @Test
    void signGivesFormWithFreshKeyEachCall() throws Exception {
        Matcher a = FORM.matcher(NeteaseCrypto.sign("{\"s\":\"road\"}"));
        Matcher b = FORM.matcher(NeteaseCrypto.sign("{\"s\":\"road\"}"));
        assertTrue(a.matches() && b.matches());
        assertNotEquals(a.group(1), b.group(1));
    }
}
