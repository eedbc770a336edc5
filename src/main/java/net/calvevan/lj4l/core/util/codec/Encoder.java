/*
 * Encrypts strings into braced hex with a key fixed at construction, lazily creating one cipher
 * per thread so threads never share a Cipher object.
 */
package net.calvevan.lj4l.core.util.codec;

import javax.crypto.Cipher;

/**
 * AES hex cipher encoder.
 * <p>
 * Thread-safe
 *
 */
public class Encoder {

    private final ThreadLocal<Cipher> cipher;

    public Encoder(String key) {
        cipher = ThreadLocal.withInitial(() -> CodecHelper.createEncodeCipher(key));
    }

    public final String encode(String code) {
        return CodecHelper.encode(cipher.get(), code);
    }
}
