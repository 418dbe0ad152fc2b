package com.bradalix.nativetools.buffers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class NativeBuffers
{
    /**
     * Maps an asset read-only. openFd fails on compressed assets, so the asset must be stored
     * uncompressed; failures yield null.
     */
    public static MappedByteBuffer GetAssetsFileAsByteBuffer(Context context, String assetfileName) {
        try (final AssetFileDescriptor openFd = context.getAssets().openFd(assetfileName)) {
            final FileChannel channel = new FileInputStream(openFd.getFileDescriptor()).getChannel();
            // The asset lives inside the package file, so the mapping starts at its offset, not at
            // 0.
            return channel.map(FileChannel.MapMode.READ_ONLY, openFd.getStartOffset(), openFd.getDeclaredLength());
        }
        catch (IOException ex) {
            Log.d("GetFileAsByteBuffer", ex.toString());
            return null;
        }
    }
    
    /**
     * Returns null on any IOException.
     */
    public static MappedByteBuffer GetFileAsByteBuffer(final String absolutePath) {
        try (final FileChannel channel = new FileInputStream(absolutePath).getChannel()) {
            return channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
        }
        catch (IOException ex2) {
            Log.e("GetFileAsByteBuffer", "IOException occurred", ex2);
            return null;
        }
    }
    
    /**
     * Packs RGB as three 0..1 floats per pixel, dropping alpha. Recycles the bitmap, so callers
     * must not reuse it.
     */
    public static ByteBuffer GetRrbByteBuffer(final Bitmap bitmap) {
        // Each pixel takes 3 floats of 4 bytes, so 224x224 needs 602,112 bytes. The int product
        // must stay below 2^31.
        final ByteBuffer nativePackedBuffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 3 * 4);
        nativePackedBuffer.order(ByteOrder.nativeOrder());
        final int n = bitmap.getWidth() * bitmap.getHeight();
        final int[] array = new int[n];
        bitmap.getPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < n; ++i) {
            final int n2 = array[i];
            nativePackedBuffer.putFloat((n2 >> 16 & 0xFF) / 255.0f);
            nativePackedBuffer.putFloat((n2 >> 8 & 0xFF) / 255.0f);
            nativePackedBuffer.putFloat((n2 & 0xFF) / 255.0f);
        }
        bitmap.recycle();
        // Rewound so readers start at the first pixel.
        nativePackedBuffer.rewind();
        return nativePackedBuffer;
    }
    
    public static ByteBuffer GetPhotoAsRgbByteBuffer(final byte[] array, final int n, final int n2, final float n3) {
        if (array != null && array.length != 0) {
            final Bitmap crop = СropAndResizeBitmap(array, n, n2, n3);
            return crop == null ? null : GetRrbByteBuffer(crop);
        }
        return null;
    }
    
    public static ByteBuffer GetPhotoAsRgbByteBuffer(final byte[] array, final int n, final int n2) {
        if (array != null && array.length != 0) {
            final Bitmap decodeByteArray = BitmapFactory.decodeByteArray(array, 0, array.length);
            if (decodeByteArray == null) {
                return null;
            }
            // A 640x480 photo yields a 480x480 square taken from x=80, y=0.
            final int min = Math.min(decodeByteArray.getWidth(), decodeByteArray.getHeight());
            final Bitmap crop = Bitmap.createBitmap(decodeByteArray, (decodeByteArray.getWidth() - min) / 2, (decodeByteArray.getHeight() - min) / 2, min, min);
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(crop, n, n2, true);
            final ByteBuffer rrbByteBuffer = GetRrbByteBuffer(scaledBitmap);
            decodeByteArray.recycle();
            crop.recycle();
            scaledBitmap.recycle();
            return rrbByteBuffer;
        }
        return null;
    }
    
    /**
     * n3 is the fraction of the shorter edge kept and must be in (0, 1]. Returns null for
     * undecodable bytes; the caller owns the result.
     */
    public static Bitmap СropAndResizeBitmap(final byte[] array, final int n, final int n2, final float n3) {
        if (array != null && array.length != 0) {
            final Bitmap decodeByteArray = BitmapFactory.decodeByteArray(array, 0, array.length);
            if (decodeByteArray == null) {
                return null;
            }
            final int width = decodeByteArray.getWidth();
            final int height = decodeByteArray.getHeight();
            // A 640x480 photo with n3 = 0.8 gives side 384, cropped from (128, 48).
            final int round = Math.round(Math.min(width, height) * n3);
            final Bitmap crop = Bitmap.createBitmap(decodeByteArray, (width - round) / 2, (height - round) / 2, round, round);
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(crop, n, n2, true);
            decodeByteArray.recycle();
            crop.recycle();
            return scaledBitmap;
        }
        return null;
    }
}
