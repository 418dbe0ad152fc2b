/*
 * Checks NativeBuffers under Robolectric. Assets and files come back as their bytes, or as null
 * when missing. A bitmap packs into native-order RGB floats and is recycled. Photos are cut to
 * their centre and scaled, and null, empty or undecodable bytes give null. Test photos are drawn
 * into a Bitmap and compressed to PNG in memory, which is lossless, so pure colours survive for
 * exact checks.
 */
package com.bradalix.nativetools.buffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeBuffersTest
{
    /**
     * Reads from the current position to the limit, leaving the buffer at its limit.
     */
    private static byte[] Bytes(final ByteBuffer buffer) {
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** A PNG whose pixel (x, y) is colourAt(x, y). */
    private static byte[] Png(final int width, final int height, final java.util.function.BiFunction<Integer, Integer, Integer> colourAt) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                bitmap.setPixel(x, y, colourAt.apply(x, y));
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Twelve bytes a pixel is three four-byte floats; channels are compared as 0..1 values within
     * 0.01.
     */
    private static void assertAllPixels(final ByteBuffer buffer, final int pixels, final float r, final float g, final float b) {
        assertEquals(pixels * 12, buffer.capacity());
        for (int i = 0; i < pixels; ++i) {
            assertEquals(r, buffer.getFloat(), 0.01f);
            assertEquals(g, buffer.getFloat(), 0.01f);
            assertEquals(b, buffer.getFloat(), 0.01f);
        }
    }

    @Test
    public void assetMapsToItsBytesAndMissingAssetGivesNull() {
        final Context context = RuntimeEnvironment.getApplication();
        // Relies on a sample.txt asset with exactly this content in the test assets.
        assertEquals("nativetools asset\n", new String(Bytes(NativeBuffers.GetAssetsFileAsByteBuffer(context, "sample.txt")), StandardCharsets.UTF_8));
        assertNull(NativeBuffers.GetAssetsFileAsByteBuffer(context, "missing.txt"));
    }

    @Test
    public void fileMapsToItsBytesAndMissingPathGivesNull() throws Exception {
        final File file = File.createTempFile("nativetools", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[] { 1, 2, 3, 4, 5 });
        assertEquals(5, NativeBuffers.GetFileAsByteBuffer(file.getAbsolutePath()).capacity());
        // ByteBuffer equality compares the remaining bytes, so this checks the content as well as
        // the length above.
        assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5 }), NativeBuffers.GetFileAsByteBuffer(file.getAbsolutePath()));
        assertNull(NativeBuffers.GetFileAsByteBuffer(file.getAbsolutePath() + ".missing"));
    }

    @Test
    public void bitmapPacksRgbFloatsInNativeOrderAndIsRecycled() {
        // Green 51 is 51 / 255 = 0.2, so the six floats are 1, 0, 0 and then 0, 0.2, 1.
        final Bitmap bitmap = Bitmap.createBitmap(new int[] { Color.rgb(255, 0, 0), Color.rgb(0, 51, 255) }, 2, 1, Bitmap.Config.ARGB_8888);
        final ByteBuffer buffer = NativeBuffers.GetRrbByteBuffer(bitmap);
        assertEquals(ByteOrder.nativeOrder(), buffer.order());
        assertEquals(0, buffer.position());
        assertEquals(24, buffer.capacity());
        for (final float expected : new float[] { 1f, 0f, 0f, 0f, 0.2f, 1f }) {
            assertEquals(expected, buffer.getFloat(), 0.001f);
        }
        // The call recycles the bitmap it was given, so the caller cannot draw it again
        // afterwards.
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void photoGivesOnlyItsCentreSquare() {
        // Red, green and blue thirds: the centre square is the green one.
        final byte[] photo = Png(30, 10, (x, y) -> x < 10 ? Color.RED : x < 20 ? Color.GREEN : Color.BLUE);
        // The centre 10x10 square of the 30x10 photo spans x 10 to 19, which is all green, and
        // scales to 4x4, hence 16 green pixels.
        assertAllPixels(NativeBuffers.GetPhotoAsRgbByteBuffer(photo, 4, 4), 16, 0f, 1f, 0f);
    }

    @Test
    public void nullEmptyOrGarbagePhotoGivesNull() {
        for (final byte[] bytes : new byte[][] { null, new byte[0], "not a photo".getBytes(StandardCharsets.UTF_8) }) {
            assertNull(NativeBuffers.GetPhotoAsRgbByteBuffer(bytes, 4, 4));
            // Each of the three entry points must return null, not throw, for all three inputs.
            assertNull(NativeBuffers.СropAndResizeBitmap(bytes, 4, 4, 0.5f));
            assertNull(NativeBuffers.GetPhotoAsRgbByteBuffer(bytes, 4, 4, 0.5f));
        }
    }

    @Test
    public void fractionKeepsTheCentrePartAtTheAskedSize() {
        // A green 10x10 square in the middle of a red 20x20 photo: half the edge is all green.
        final byte[] photo = Png(20, 20, (x, y) -> x >= 5 && x < 15 && y >= 5 && y < 15 ? Color.GREEN : Color.RED);
        // A fraction of 0.5 keeps the middle half of each edge, x and y 5 to 14, which is the
        // green square, then scales it to 3x2; green corner pixels show that no red was kept.
        final Bitmap cropped = NativeBuffers.СropAndResizeBitmap(photo, 3, 2, 0.5f);
        assertEquals(3, cropped.getWidth());
        assertEquals(2, cropped.getHeight());
        assertEquals(Color.GREEN, cropped.getPixel(0, 0));
        assertEquals(Color.GREEN, cropped.getPixel(2, 1));
        assertAllPixels(NativeBuffers.GetPhotoAsRgbByteBuffer(photo, 4, 4, 0.5f), 16, 0f, 1f, 0f);
    }
}
