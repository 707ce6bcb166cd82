/*
 * Turns a password's UTF-8 bytes into 64 lowercase hex characters, two for each SHA-256 digest
 * byte, so equal passwords give equal results.
 */
package com.zentaria.util.usermanager;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoding of passwords: the hex form of their SHA-256 digest.
 */
public enum PasswordEncoder {
    INSTANCE;

    public char[] encode(final char[] password) {
        try {
            final ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
            // A new digest for each call, because MessageDigest is not thread-safe and the enum
            // instance is shared.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes);
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps the leading zero: byte 0x0a gives 0a, and byte -1 gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString().toCharArray();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
