package com.bradalix.nativetools.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicLUT;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the RenderScript runtime's LUT intrinsic, which Robolectric does not run:
 * forEach(ain, aout) maps each 4-byte pixel of ain through the red, green, blue and alpha tables
 * that setRed/setGreen/setBlue/setAlpha filled, into aout. The real method runs first.
 */
@Implements(ScriptIntrinsicLUT.class)
public class ShadowScriptIntrinsicLUT
{
    @RealObject
    private ScriptIntrinsicLUT realLut;

    @Implementation
    protected void forEach(final Allocation ain, final Allocation aout) {
        final LutReflector lut = reflector(LutReflector.class, realLut);
        lut.forEach(ain, aout);
        // mCache holds the four 256-entry tables one after the other: red, green, blue, alpha.
        final byte[] tables = lut.getCache();
        final byte[] pixels = new byte[ain.getBytesSize()];
        ain.copyTo(pixels);
        for (int p = 0; p < pixels.length; p += 4) {
            for (int c = 0; c < 4; ++c) {
                pixels[p + c] = tables[c * 256 + (pixels[p + c] & 0xFF)];
            }
        }
        aout.copyFrom(pixels);
    }

    @ForType(ScriptIntrinsicLUT.class)
    interface LutReflector
    {
        @Direct
        void forEach(Allocation ain, Allocation aout);

        @Accessor("mCache")
        byte[] getCache();
    }
}
