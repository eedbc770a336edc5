/*
 * Encrypts and decrypts strings with AES, where an encoded value is the hex of the ciphertext
 * inside braces, such as "{0a1b...}". setKey builds a Decoder and an Encoder from a braced hex key
 * and sets the static enabled flag. The two ensure methods read that shared state and skip work
 * when the feature is off or the string is already in the wanted form. Decoder and Encoder call
 * back here to build their ciphers and to do the hex and brace framing. Failures in key parsing,
 * cipher setup or the cipher itself are logged and give "{undefined}" instead of an exception.
 */
package net.calvevan.lj4l.core.util.codec;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Codec helper.
 *
 */
public class CodecHelper {

    private static final Logger LOG = LoggerFactory.getLogger(CodecHelper.class);
    /**
     * Result of every failure; it holds non-hex letters, so isEncoded rejects it and it is never
     * fed back into decrypt.
     */
    private static final String UNDEFINED = "{undefined}";

    private static final IllegalArgumentException NO_KEY_EXCEPTION = new IllegalArgumentException("The key must have been set.");

    /**
     * Shared by all callers and replaced together by setKey.
     */
    private static boolean enabled = false;
    private static Decoder decoder;
    private static Encoder encoder;

    private CodecHelper() {}

    /**
     * Ensures that the given code is decoded, if the codec feature is enabled.
     * @param code code
     * @return the decoded code if the codec feature is enabled, otherwise the code 
     */
    public static String ensureDecodedIfEnabled(String code) {
        // Null or non-braced-hex input comes back unchanged; if decryption fails, the result is
        // UNDEFINED, not the input.
        return enabled && isEncoded(code) ? decoder.decode(code) : code;
    }

    /**
     * Ensures that the given code is encoded, if the codec feature is enabled.
     * @param code code
     * @return the encoded code if the codec feature is enabled, otherwise the code
     */
    public static String ensureEncodedIfEnabled(String code) {
        // Input that already has the encoded shape is left alone, so repeated calls never encrypt
        // twice.
        return enabled && code != null && !isEncoded(code) ? encoder.encode(code) : code;
    }

    /**
     * Sets the key for enabling (or disabling) this codec feature.
     * @param key the key in the format returned by {@link #generateKey(int)}
     */
    public static void setKey(String key) {
        // A key whose inner part is not valid hex still enables the feature, but each thread's
        // cipher then comes back null, so every encode and decode returns UNDEFINED.
        if (key != null) {
            enabled = true;
            decoder = new Decoder(key);
            encoder = new Encoder(key);
        } else {
            enabled = false;
            decoder = null;
            encoder = null;
        }
    }

    static Decoder getDecoder() {
        if (decoder == null) {
            throw NO_KEY_EXCEPTION;
        }
        return decoder;
    }

    static Encoder getEncoder() {
        if (encoder == null) {
            throw NO_KEY_EXCEPTION;
        }
        return encoder;
    }

    public static String generateKey(int keySize) {
        try {
            var keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(keySize);
            // keySize is in bits: 128 gives 16 bytes, so 32 hex digits inside braces, which is the
            // format setKey expects.
            return "{" + Hex.encodeHexString(keyGenerator.generateKey().getEncoded()) + "}";
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Cannot generate key.", e);
            return UNDEFINED;
        }
    }

    static Cipher createDecodeCipher(String key) {
        return createCipher(key, Cipher.DECRYPT_MODE);
    }

    static Cipher createEncodeCipher(String key) {
        return createCipher(key, Cipher.ENCRYPT_MODE);
    }

    /**
     * Strips the braces and hex-decodes the rest into raw AES key bytes; a null result is turned
     * into UNDEFINED by encode and decode.
     */
    private static Cipher createCipher(String key, int operationMode) {
        try {
            var skeySpec = new SecretKeySpec(Hex.decodeHex(getHexCode(key)), "AES");
            var cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(operationMode, skeySpec);
            return cipher;
        } catch (DecoderException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            LOG.error("Cannot create cipher.", e);
            return null;
        }
    }

    static String decode(Cipher cipher, String code) {
        // The shape is checked again here because Decoder.decode reaches this method without going
        // through ensureDecodedIfEnabled.
        return cipher != null && isEncoded(code) ? decrypt(cipher, getHexCode(code)) : UNDEFINED;
    }

    private static String decrypt(Cipher cipher, String code) {
        try {
            // doFinal resets the cipher after each call, so the same per-thread instance can be
            // reused.
            return new String(cipher.doFinal(Hex.decodeHex(code.toCharArray())));
        } catch (IllegalBlockSizeException | BadPaddingException | DecoderException e) {
            LOG.error("Cannot decode.", e);
            return UNDEFINED;
        }
    }

    static String encode(Cipher cipher, String code) {
        return cipher != null ? encrypt(cipher, code) : UNDEFINED;
    }

    private static String encrypt(Cipher cipher, String code) {
        try {
            // PKCS5 padding rounds up to 16-byte blocks: a 5-byte input becomes one block, so 32
            // hex digits plus braces.
            return "{" + Hex.encodeHexString(cipher.doFinal(code.getBytes())) + "}";
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            LOG.error("Cannot encode.", e);
            return UNDEFINED;
        }
    }

    public static boolean isEncoded(String code) {
        // At least one hex digit must sit between the braces, so "{}" does not count; upper- and
        // lower-case digits both match.
        return code != null && code.matches("\\{\\p{XDigit}+\\}");
    }

    private static String getHexCode(String code) {
        // Drops the first and last character, which are the braces for values that passed
        // isEncoded and for keys from generateKey.
        return code.substring(1, code.length() - 1);
    }
}
