/*
 * Loads files and assets as read-only memory-mapped buffers, and turns photo bytes into direct
 * buffers of normalised RGB floats. The photo paths decode encoded image bytes with BitmapFactory,
 * crop a centred square from the shorter edge, scale it to the requested size, and pass the result
 * to GetRrbByteBuffer. That method packs three floats per pixel and recycles the bitmap it is
 * given. Decoding and I/O failures come back as null rather than as exceptions.
 */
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
     * Maps the asset's byte range inside the package file, from its start offset for its declared
     * length. This means openFd only works for assets stored uncompressed. Any IOException is
     * logged and gives null.
     */
    public static MappedByteBuffer GetAssetsFileAsByteBuffer(Context context, String assetFileName) {
        try (final AssetFileDescriptor assetFd = context.getAssets().openFd(assetFileName)) {
            final FileChannel channel = new FileInputStream(assetFd.getFileDescriptor()).getChannel();
            // The mapping stays valid after the try block closes the descriptor, because a mapped
            // buffer does not depend on the channel that created it.
            return channel.map(FileChannel.MapMode.READ_ONLY, assetFd.getStartOffset(), assetFd.getDeclaredLength());
        }
        catch (IOException ex) {
            Log.d("GetFileAsByteBuffer", ex.toString());
            return null;
        }
    }
    
    /**
     * Maps the whole file read-only, from offset 0 to its current size. A missing or unreadable
     * file gives null.
     */
    public static MappedByteBuffer GetFileAsByteBuffer(final String absolutePath) {
        try (final FileChannel channel = new FileInputStream(absolutePath).getChannel()) {
            return channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
        }
        catch (IOException ex) {
            Log.e("GetFileAsByteBuffer", "IOException occurred", ex);
            return null;
        }
    }
    
    /**
     * Allocates a direct buffer of width × height × 3 floats of 4 bytes each (for example, 48
     * bytes for a 2×2 bitmap) in native byte order. It fills the buffer with red, green and blue
     * in [0, 1] for each pixel, row by row, and drops alpha.
     */
    public static ByteBuffer GetRrbByteBuffer(final Bitmap bitmap) {
        final ByteBuffer nativePackedBuffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 3 * 4);
        nativePackedBuffer.order(ByteOrder.nativeOrder());
        final int pixelCount = bitmap.getWidth() * bitmap.getHeight();
        final int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixelCount; ++i) {
            final int pixel = pixels[i];
            // Shifting by 16 or 8 and masking with 0xFF takes the red or green byte of the ARGB
            // int, and dividing by 255 maps 255 to 1.0.
            nativePackedBuffer.putFloat((pixel >> 16 & 0xFF) / 255.0f);
            nativePackedBuffer.putFloat((pixel >> 8 & 0xFF) / 255.0f);
            nativePackedBuffer.putFloat((pixel & 0xFF) / 255.0f);
        }
        // The input bitmap is recycled here, so callers must not draw or reuse it afterwards.
        bitmap.recycle();
        // Rewinding sets the position back to 0, so the reader sees the floats from the start.
        nativePackedBuffer.rewind();
        return nativePackedBuffer;
    }
    
    /**
     * Returns null for null, empty or undecodable bytes. Otherwise the crop keeps the given
     * fraction of the shorter edge before scaling.
     */
    public static ByteBuffer GetPhotoAsRgbByteBuffer(final byte[] photoBytes, final int width, final int height, final float fraction) {
        if (photoBytes != null && photoBytes.length != 0) {
            final Bitmap crop = СropAndResizeBitmap(photoBytes, width, height, fraction);
            return crop == null ? null : GetRrbByteBuffer(crop);
        }
        return null;
    }
    
    /**
     * Uses the full shorter edge. For example, a 640x480 photo gives a 480 square taken from (80,
     * 0), which is then scaled to width × height.
     */
    public static ByteBuffer GetPhotoAsRgbByteBuffer(final byte[] photoBytes, final int width, final int height) {
        if (photoBytes != null && photoBytes.length != 0) {
            final Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            if (photo == null) {
                return null;
            }
            final int side = Math.min(photo.getWidth(), photo.getHeight());
            final Bitmap crop = Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2, side, side);
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(crop, width, height, true);
            final ByteBuffer rgbByteBuffer = GetRrbByteBuffer(scaledBitmap);
            // Frees the decoded photo and the crop, which GetRrbByteBuffer does not touch.
            photo.recycle();
            crop.recycle();
            scaledBitmap.recycle();
            return rgbByteBuffer;
        }
        return null;
    }
    
    /**
     * fraction is the part of the shorter edge kept and must be in (0, 1]. Returns null for
     * undecodable bytes; the caller owns the result.
     */
    public static Bitmap СropAndResizeBitmap(final byte[] photoBytes, final int width, final int height, final float fraction) {
        if (photoBytes != null && photoBytes.length != 0) {
            final Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            if (photo == null) {
                return null;
            }
            final int photoWidth = photo.getWidth();
            final int photoHeight = photo.getHeight();
            // A 640x480 photo with fraction = 0.8 gives side 384, cropped from (128, 48).
            final int side = Math.round(Math.min(photoWidth, photoHeight) * fraction);
            final Bitmap crop = Bitmap.createBitmap(photo, (photoWidth - side) / 2, (photoHeight - side) / 2, side, side);
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(crop, width, height, true);
            photo.recycle();
            crop.recycle();
            return scaledBitmap;
        }
        return null;
    }
}
