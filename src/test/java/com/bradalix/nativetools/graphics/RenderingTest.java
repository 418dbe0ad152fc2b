/*
 * Drives Rendering end to end on small YUV frames under Robolectric and compares every RGBA byte
 * of the output. Frames come from Frame, whose row and chroma padding is filled with 255, so any
 * read of padding shows up in the pixels. Outputs are RGBA_8888 allocations read back as unsigned
 * ints. Cases cover the random test fill, plain YUV to RGB, adding and replacing spline presets
 * and evaluating curves, filtering by preset or by three curves, the LUT path with rotation, and
 * BlitAdjust with inversion, gamma and rotation.
 */
package com.bradalix.nativetools.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicLUT;
import android.renderscript.Type;

import com.bradalix.nativetools.stubs.CameraFrame;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderingTest
{
    private RenderScript rs;

    @Before
    public void setUp() {
        rs = RenderScript.create(RuntimeEnvironment.getApplication());
    }

    /**
     * A width x height frame with the given Y per pixel and one U and V. Rows are padded by two
     * bytes and chroma has pixel stride 2, as camera2 delivers it; every padding byte is 255.
     */
    private static CameraFrame Frame(final int width, final int height, final int[] ys, final int u, final int v) {
        // Each plane row is two bytes longer than the picture.
        final int rowStride = width + 2;
        final byte[] y = new byte[rowStride * height];
        Arrays.fill(y, (byte) 255);
        for (int i = 0; i < ys.length; ++i) {
            // Sample i sits at row i / width and column i % width, skipping each row's padding.
            y[(i / width) * rowStride + i % width] = (byte) ys[i];
        }
        final int chromaWidth = (width + 1) / 2;
        final int chromaHeight = (height + 1) / 2;
        // The chroma arrays end at the last sample, so their length is rowStride * (chromaHeight -
        // 1) + (chromaWidth - 1) * 2 + 1; for 4x4 that is 6 + 2 + 1 = 9 bytes.
        final byte[] us = new byte[rowStride * (chromaHeight - 1) + (chromaWidth - 1) * 2 + 1];
        final byte[] vs = new byte[us.length];
        Arrays.fill(us, (byte) 255);
        Arrays.fill(vs, (byte) 255);
        for (int row = 0; row < chromaHeight; ++row) {
            for (int col = 0; col < chromaWidth; ++col) {
                us[row * rowStride + col * 2] = (byte) u;
                vs[row * rowStride + col * 2] = (byte) v;
            }
        }
        return new CameraFrame(width, height, y, rowStride, us, vs, rowStride, 2);
    }

    /** Greys 50 (left) and 200 (right). */
    private static CameraFrame TwoGreys() {
        // U and V of 128 carry no colour, so each pixel comes out grey with R = G = B = Y.
        return Frame(2, 1, new int[] { 50, 200 }, 128, 128);
    }

    private Allocation Output(final int width, final int height) {
        final Type type = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height).create();
        return Allocation.createTyped(rs, type, Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
    }

    /** R, G, B, A of every pixel, 0..255. */
    private static int[] Pixels(final Allocation allocation) {
        final byte[] bytes = new byte[allocation.getBytesSize()];
        allocation.copyTo(bytes);
        final int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    private static ChannelSpline Spline(final float y0, final float y1, final float y2) {
        final ChannelSpline spline = new ChannelSpline();
        spline.xs = new float[] { 0f, 0.5f, 1f };
        spline.ys = new float[] { y0, y1, y2 };
        spline.as = new float[] { 0f, 0f };
        spline.bs = new float[] { 0f, 0f };
        return spline;
    }

    /**
     * With zero as and bs, these curves are straight between knots: INVERT maps x to 1 - x,
     * IDENTITY keeps x, and ZERO maps everything to 0.
     */
    private static final ChannelSpline INVERT = Spline(1f, 0.5f, 0f);
    private static final ChannelSpline IDENTITY = Spline(0f, 0.5f, 1f);
    private static final ChannelSpline ZERO = Spline(0f, 0f, 0f);

    @Test
    public void testOutputFillsOpaqueRandomPixels() {
        final Allocation out = Output(4, 4);
        Rendering.TestOutput(rs, out);
        final int[] pixels = Pixels(out);
        boolean varied = false;
        for (int p = 0; p < pixels.length; p += 4) {
            assertEquals(255, pixels[p + 3]);
            // Alpha must be opaque everywhere, and at least one pixel must differ from the first,
            // or the fill was constant.
            varied |= pixels[p] != pixels[0] || pixels[p + 1] != pixels[1] || pixels[p + 2] != pixels[2];
        }
        assertTrue(varied);
        // A null output must return without throwing.
        Rendering.TestOutput(rs, null);
    }

    @Test
    public void blitConvertsYuvToRgbSkippingStridePadding() {
        final Allocation grey = Output(4, 4);
        final int[] ys = new int[16];
        Arrays.fill(ys, 128);
        // Grey 128 with neutral chroma must give 128 in every colour byte; a padding byte read by
        // mistake would show as 255.
        assertTrue(Rendering.BlitYuv420888toRGB(rs, Frame(4, 4, ys, 128, 128), grey));
        final int[] expected = new int[64];
        for (int p = 0; p < 64; p += 4) {
            expected[p] = expected[p + 1] = expected[p + 2] = 128;
            expected[p + 3] = 255;
        }
        assertArrayEquals(expected, Pixels(grey));

        // Y 100, U 90, V 200 is R 200.9, G 61.7, B 32.7 in full-range BT.601.
        final Allocation colour = Output(2, 2);
        assertTrue(Rendering.BlitYuv420888toRGB(rs, Frame(2, 2, new int[] { 100, 100, 100, 100 }, 90, 200), colour));
        final int[] pixels = Pixels(colour);
        // Index 12 is the red byte of pixel (1, 1); one unit of rounding is allowed.
        assertEquals(201, pixels[12], 1);
        assertEquals(62, pixels[13], 1);
        assertEquals(33, pixels[14], 1);

        // A null output gives false rather than an exception.
        assertFalse(Rendering.BlitYuv420888toRGB(rs, TwoGreys(), null));
    }

    @Test
    public void splinePresetsAreAddedReplacedAndListed() {
        // The return value tells whether the name was already present: false on the first add,
        // true on a replacement.
        assertFalse(Rendering.AddUpdateSplinesPreset(rs, "listed-a", IDENTITY, IDENTITY, IDENTITY));
        assertTrue(Rendering.AddUpdateSplinesPreset(rs, "listed-a", INVERT, INVERT, INVERT));
        assertFalse(Rendering.AddUpdateSplinesPreset(rs, "listed-b", ZERO, ZERO, ZERO));
        assertTrue(Rendering.GetAvailableSplinePresets().containsAll(Arrays.asList("listed-a", "listed-b")));

        final ChannelSpline spline = Spline(1f, 0f, 0.5f);
        // 0.25 is halfway from 1 to 0 in the first segment, giving 0.5; 0.75 is halfway from 0 to
        // 0.5, giving 0.25.
        assertEquals(0.5f, ChannelSplinePreset.ComputeSplineY(spline, 0.25f), 1e-5f);
        assertEquals(0.25f, ChannelSplinePreset.ComputeSplineY(spline, 0.75f), 1e-5f);
        final ChannelSpline steep = Spline(-1f, 0f, 2f);
        // Unclamped, 0.1 would give -0.8 and 0.9 would give 1.6, so the results show clamping to
        // exactly 0..1.
        assertEquals(0f, ChannelSplinePreset.ComputeSplineY(steep, 0.1f), 0f);
        assertEquals(1f, ChannelSplinePreset.ComputeSplineY(steep, 0.9f), 0f);
        // Four knots: 0.9 lies in the third segment, which rises from 0 to 1.
        final ChannelSpline fourKnots = new ChannelSpline();
        fourKnots.xs = new float[] { 0f, 0.4f, 0.8f, 1f };
        fourKnots.ys = new float[] { 0f, 0f, 0f, 1f };
        fourKnots.as = new float[3];
        fourKnots.bs = new float[3];
        assertEquals(0.5f, ChannelSplinePreset.ComputeSplineY(fourKnots, 0.9f), 1e-5f);
    }

    @Test
    public void presetLutFiltersTheFrameAndUnknownNameThrows() throws Exception {
        Rendering.AddUpdateSplinesPreset(rs, "invert", INVERT, INVERT, INVERT);
        final Allocation out = Output(2, 1);
        assertTrue(Rendering.BlitWithPresetYuv420888toRGB(rs, TwoGreys(), out, "invert", 1f, false));
        // Grey 50 is 0.196, inverted to 0.804 * 255 = 205; grey 200 becomes 55.
        assertArrayEquals(new int[] { 205, 205, 205, 255, 55, 55, 55, 255 }, Pixels(out));
        // Asking for a preset name that was never added throws UserException.
        assertThrows(UserException.class, () -> Rendering.BlitWithPresetYuv420888toRGB(rs, TwoGreys(), out, "no such preset", 1f, false));
    }

    @Test
    public void filtersShapeEachChannelAndForceBWGreys() {
        final Allocation out = Output(2, 1);
        assertTrue(Rendering.BlitWithFiltersYuv420888toRGB(rs, TwoGreys(), out, INVERT, IDENTITY, ZERO, 1f, false));
        // Red goes through INVERT (205, 55), green through IDENTITY (50, 200) and blue through
        // ZERO (0).
        assertArrayEquals(new int[] { 205, 50, 0, 255, 55, 200, 0, 255 }, Pixels(out));

        Rendering.BlitWithFiltersYuv420888toRGB(rs, TwoGreys(), out, INVERT, IDENTITY, ZERO, 1f, true);
        // 0.299 * 205 + 0.587 * 50 = 90.6
        assertArrayEquals(new int[] { 91, 91, 91, 255 }, Arrays.copyOf(Pixels(out), 4));
    }

    @Test
    public void lutAppliesAndRotatesWithoutEarlierAdjustments() {
        // Only red is set; green and blue keep the intrinsic's defaults, which the expected 50 and
        // 200 show to be identity.
        final ScriptIntrinsicLUT lut = ScriptIntrinsicLUT.create(rs, Element.U8_4(rs));
        for (int i = 0; i < 256; ++i) {
            lut.setRed(i, 255 - i);
        }
        final ScriptC_Scripts script = new ScriptC_Scripts(rs);
        final Allocation out = Output(2, 1);
        assertTrue(Rendering.BlitWithLUT(rs, script, lut, TwoGreys(), out, 0, 1f));
        assertArrayEquals(new int[] { 205, 50, 50, 255, 55, 200, 200, 255 }, Pixels(out));

        // Turned by 90 degrees, the left pixel is on top.
        final Allocation turned = Output(1, 2);
        Rendering.BlitWithLUT(rs, script, lut, TwoGreys(), turned, 90, 1f);
        // The 1x2 output holds the left pixel (205, 50, 50) first.
        assertArrayEquals(new int[] { 205, 50, 50, 255, 55, 200, 200, 255 }, Pixels(turned));

        // BlitAdjust leaves invert and forceBW set on the shared script; the unchanged result
        // below shows that the LUT path does not apply them.
        Rendering.BlitAdjust(rs, script, TwoGreys(), out, 0, 1f, true, true);
        Rendering.BlitWithLUT(rs, script, lut, TwoGreys(), out, 0, 1f);
        assertArrayEquals(new int[] { 205, 50, 50, 255, 55, 200, 200, 255 }, Pixels(out));
    }

    @Test
    public void adjustInvertsAppliesGammaAndRotates() {
        final ScriptC_Scripts script = new ScriptC_Scripts(rs);
        final Allocation out = Output(2, 1);
        final CameraFrame frame = Frame(2, 1, new int[] { 64, 200 }, 128, 128);
        assertTrue(Rendering.BlitAdjust(rs, script, frame, out, 0, 1f, false, true));
        // With invert on, 64 becomes 191 and 200 becomes 55.
        assertArrayEquals(new int[] { 191, 191, 191, 255, 55, 55, 55, 255 }, Pixels(out));

        // 255 * (64 / 255) ^ (1 / 2) = 127.7
        Rendering.BlitAdjust(rs, script, frame, out, 0, 2f, false, false);
        assertArrayEquals(new int[] { 128, 128, 128, 255 }, Arrays.copyOf(Pixels(out), 4));

        // Gamma goes back to 1 here; at 180 degrees the two pixels swap places.
        Rendering.BlitAdjust(rs, script, frame, out, 180, 1f, false, false);
        assertArrayEquals(new int[] { 200, 200, 200, 255, 64, 64, 64, 255 }, Pixels(out));
    }
}
