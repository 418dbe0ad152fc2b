package com.bradalix.nativetools.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.renderscript.Allocation;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the RenderScript runtime's allocation memory, which Robolectric does not have:
 * copyFrom(byte[]) keeps the bytes in memory and copyTo(byte[]) hands them back. Each runs the
 * real method first, so its checks still fire.
 */
@Implements(Allocation.class)
public class ShadowAllocation
{
    @RealObject
    private Allocation realAllocation;
    private byte[] bytes;

    @Implementation
    protected void copyFrom(final byte[] d) {
        reflector(AllocationReflector.class, realAllocation).copyFrom(d);
        bytes = Arrays.copyOf(d, realAllocation.getBytesSize());
    }

    @Implementation
    protected void copyTo(final byte[] d) {
        reflector(AllocationReflector.class, realAllocation).copyTo(d);
        if (bytes != null) {
            System.arraycopy(bytes, 0, d, 0, Math.min(bytes.length, d.length));
        }
    }

    @ForType(Allocation.class)
    interface AllocationReflector
    {
        @Direct
        void copyFrom(byte[] d);

        @Direct
        void copyTo(byte[] d);
    }
}
