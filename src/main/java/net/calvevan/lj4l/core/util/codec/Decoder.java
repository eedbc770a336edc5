/*
 * Decrypts braced hex strings with a key fixed at construction, lazily creating one cipher per
 * thread so threads never share a Cipher object.
 */
package net.calvevan.lj4l.core.util.codec;

import javax.crypto.Cipher;

/**
 * AES hex cipher decoder.
 * <p>
 * Thread-safe
 *
 */
public class Decoder {

    private final ThreadLocal<Cipher> cipher;

    public Decoder(String key) {
        cipher = ThreadLocal.withInitial(() -> CodecHelper.createDecodeCipher(key));
    }

    public final String decode(String code) {
        return CodecHelper.decode(cipher.get(), code);
    }
}
