/*
 * Tests the password codec, whose encoding is switched on only by a global key set through Lj4l.
 * The key is reset after each test.
 */
package net.calvevan.lj4l.core.util.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvevan.lj4l.core.util.common.Lj4l;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CodecHelperTest {

    @AfterEach
    void resetKey() {
        Lj4l.setCodecKey(null);
    }

    @Test
    void encodesAndDecodesWithKey() {
        String key = CodecHelper.generateKey(128);
        Lj4l.setCodecKey(key);
        String encoded = CodecHelper.ensureEncodedIfEnabled("s3cret");
        // Encoded text is hex digits in braces. Encoding it again returns it unchanged, and the
        // same key always gives the same encoding.
        assertTrue(encoded.matches("\\{\\p{XDigit}+\\}"), encoded);
        assertTrue(CodecHelper.isEncoded(encoded));
        assertEquals(encoded, CodecHelper.ensureEncodedIfEnabled(encoded));
        assertEquals("s3cret", CodecHelper.ensureDecodedIfEnabled(encoded));
        assertEquals(encoded, new Encoder(key).encode("s3cret"));
        assertEquals("s3cret", new Decoder(key).decode(encoded));
        // Decoding with a different key does not throw; it yields "{undefined}".
        assertEquals("{undefined}", new Decoder(CodecHelper.generateKey(128)).decode(encoded));
    }

    @Test
    void passesTextThroughWithoutKey() {
        // Without a key both calls pass text through, and braces alone do not make text count as
        // encoded.
        assertEquals("s3cret", CodecHelper.ensureEncodedIfEnabled("s3cret"));
        assertEquals("{abc}", CodecHelper.ensureDecodedIfEnabled("{abc}"));
        assertFalse(CodecHelper.isEncoded("s3cret"));
    }

}
