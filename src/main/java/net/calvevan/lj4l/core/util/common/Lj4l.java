/*
 * Library-wide entry point whose setCodecKey forwards to CodecHelper.setKey; a null key turns
 * encoding off.
 */
package net.calvevan.lj4l.core.util.common;

import net.calvevan.lj4l.core.util.codec.CodecHelper;

/**
 * Lj4l omnibus.
 *
 */
public class Lj4l {

    private Lj4l() {}

    public static final void setCodecKey(String key) {
        CodecHelper.setKey(key);
    }
}
