/*
 * Checks BaseAPI's hashing: getHash joins the text of its non-null arguments, appends the salt,
 * and returns the lowercase hex MD5, or null when it gets no arguments or only null.
 */
package com.dalrovel.weline.net.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseAPITest {

    @Test
    public void hashJoinsTheNonNullArgumentsWithTheSalt() throws Exception {
        BaseAPI api = new BaseAPI();
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
        // For the arguments ("a", null, 5), the null is skipped, giving "a5" followed by the salt.
        byte[] d = md.digest("a5HASH_SALT_PLACEHOLDER".getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : d) hex.append(String.format("%02x", b));

        assertEquals(hex.toString(), api.getHash("a", null, 5));
        assertEquals(32, api.md5("x").length());
        assertNull(api.getHash());
        assertNull(api.getHash((Object) null));
    }
}
