package com.almemex.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class SignToolsTest {

    @Test
    public void signIsMd5OfSha1OfContentKeyTimeThenToken() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("almemex", Context.MODE_PRIVATE).edit()
                .putString("key", "k3y").putString("token", "t0ken").commit();
        String content = "{\"articaluuid\":\"abc\",\"title\":\"笔记\"}";

        String expected = hex("MD5", hex("SHA-1", hex("MD5", content) + hex("MD5", "k3y") + 1700000000123L) + "t0ken");
        assertEquals(expected, new SignTools(ctx).generateSign(1700000000123L, content));
    }

    private static String hex(String algorithm, String s) throws Exception {
        byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%0" + (d.length * 2) + "x", new BigInteger(1, d));
    }
}
