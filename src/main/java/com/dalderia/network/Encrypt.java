package com.dalderia.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a password into the form the auth server stores and compares: the SHA-256 digest of its
 * UTF-8 bytes in Base64 (DEFAULT flags, so the text ends in a line break, which the callers cut
 * off). The same password always gives the same text, and "" gives a text too.
 */
public final class Encrypt {

    private Encrypt() {
    }

    public static String EncryptPassword(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
