package com.bradalix.nativetools.stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for a camera2 frame (the camera is a device): a YUV_420_888 Image with three planes,
 * made from plane bytes and strides, or from a Bitmap. Each getBuffer() starts at the plane's
 * first byte, so a frame can be read more than once.
 */
public class CameraFrame extends Image
{
    private final int width;
    private final int height;
    private final Plane[] planes;

    public CameraFrame(final int width, final int height, final byte[] y, final int yRowStride,
                       final byte[] u, final byte[] v, final int uvRowStride, final int uvPixelStride) {
        this.width = width;
        this.height = height;
        this.planes = new Plane[] {
            new FramePlane(y, yRowStride, 1),
            new FramePlane(u, uvRowStride, uvPixelStride),
            new FramePlane(v, uvRowStride, uvPixelStride)
        };
    }

    /**
     * Full-range BT.601. U and V are averaged over each 2x2 block and interleaved with pixel
     * stride 2, as camera2 delivers them: the U plane starts at the first U byte and the V plane
     * one byte later, and both are one byte short of the shared rows.
     */
    public static CameraFrame FromBitmap(final Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        final byte[] y = new byte[width * height];
        final int uvRowStride = (width + 1) / 2 * 2;
        final byte[] uv = new byte[uvRowStride * ((height + 1) / 2)];
        final double[] sums = new double[uv.length];
        final int[] counts = new int[uv.length / 2];
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                final int c = argb[row * width + col];
                final int r = c >> 16 & 0xFF;
                final int g = c >> 8 & 0xFF;
                final int b = c & 0xFF;
                y[row * width + col] = Clamp(0.299 * r + 0.587 * g + 0.114 * b);
                final int block = (row / 2) * uvRowStride + (col / 2) * 2;
                sums[block] += 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
                sums[block + 1] += 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
                counts[block / 2]++;
            }
        }
        for (int i = 0; i < uv.length; ++i) {
            uv[i] = Clamp(sums[i] / counts[i / 2]);
        }
        return new CameraFrame(width, height, y, width, Arrays.copyOfRange(uv, 0, uv.length - 1),
                Arrays.copyOfRange(uv, 1, uv.length), uvRowStride, 2);
    }

    private static byte Clamp(final double c) {
        return (byte) Math.max(0, Math.min(255, Math.round(c)));
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    @Override
    public void close() {
    }

    private static final class FramePlane extends Plane
    {
        private final byte[] bytes;
        private final int rowStride;
        private final int pixelStride;

        FramePlane(final byte[] bytes, final int rowStride, final int pixelStride) {
            this.bytes = bytes;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(bytes);
        }
    }
}
