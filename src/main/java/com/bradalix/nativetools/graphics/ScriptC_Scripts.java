/*
 * Kernels run on RGBA byte arrays, four bytes a pixel, read out of an allocation with copyTo and
 * written back with copyFrom. Callers first set globals through the setters and then launch a
 * forEach method, which uses whichever values were set last. gamma starts at 1.0, which leaves
 * pixels unchanged, and the booleans start false. adjust, adjustRotate and spline all end in the
 * shared Adjust step, while YuvToRGB and blit do not call it. destroy drops the allocation and
 * spline references but keeps the scalar globals.
 */
package com.bradalix.nativetools.graphics;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

import java.util.Random;

/**
 * The kernels and globals that Rendering runs. On a device this class is generated from a
 * RenderScript source; here each kernel is plain Java on the allocations' RGBA bytes (4 a pixel),
 * read with copyTo and written with copyFrom. Globals keep their values until set again.
 */
public class ScriptC_Scripts
{
    private int random;
    private Allocation ypsIn;
    private Allocation uIn;
    private Allocation vIn;
    private int picWidth;
    private int uvRowStride;
    private int uvPixelStride;
    private boolean forceBW;
    private boolean invert;
    private float gamma = 1.0f;
    private ChannelSpline splineRed;
    private ChannelSpline splineGreen;
    private ChannelSpline splineBlue;
    private Allocation blitInput;
    private int width;
    private int height;
    private int rotation;

    public ScriptC_Scripts(final RenderScript rs) {
    }

    public void set_random(final int v) { random = v; }
    public void set_ypsIn(final Allocation v) { ypsIn = v; }
    public void set_uIn(final Allocation v) { uIn = v; }
    public void set_vIn(final Allocation v) { vIn = v; }
    public void set_picWidth(final int v) { picWidth = v; }
    public void set_uvRowStride(final int v) { uvRowStride = v; }
    public void set_uvPixelStride(final int v) { uvPixelStride = v; }
    public void set_forceBW(final boolean v) { forceBW = v; }
    public void set_invert(final boolean v) { invert = v; }
    public void set_gamma(final float v) { gamma = v; }
    public void set_splineRed(final ScriptField_Spline.Item v) { splineRed = FromRenderer(v); }
    public void set_splineGreen(final ScriptField_Spline.Item v) { splineGreen = FromRenderer(v); }
    public void set_splineBlue(final ScriptField_Spline.Item v) { splineBlue = FromRenderer(v); }
    public void set_blitInput(final Allocation v) { blitInput = v; }
    public void set_width(final int v) { width = v; }
    public void set_height(final int v) { height = v; }
    public void set_rotation(final int v) { rotation = v; }

    /**
     * Copies the array references, not their contents, so later changes to the item's arrays show
     * in the spline; the short tag is narrowed to a char.
     */
    static ChannelSpline FromRenderer(final ScriptField_Spline.Item item) {
        final ChannelSpline spline = new ChannelSpline();
        spline.xs = item.xs;
        spline.ys = item.ys;
        spline.as = item.as;
        spline.bs = item.bs;
        spline.tag = (char) item.tag;
        return spline;
    }

    /**
     * Seeding with the random global makes the same seed give the same pixels; alpha is set to 255
     * for each pixel.
     */
    public void forEach_fillWithRandom(final Allocation out) {
        final byte[] pixels = new byte[out.getBytesSize()];
        final Random generator = new Random(random);
        for (int p = 0; p < pixels.length; p += 4) {
            pixels[p] = (byte) generator.nextInt(256);
            pixels[p + 1] = (byte) generator.nextInt(256);
            pixels[p + 2] = (byte) generator.nextInt(256);
            pixels[p + 3] = (byte) 255;
        }
        out.copyFrom(pixels);
    }

    public void forEach_blit(final Allocation in, final Allocation out) {
        out.copyFrom(Read(in));
    }

    /**
     * Full-range BT.601; U and V are shared by each 2x2 block of pixels.
     */
    public void forEach_YuvToRGB(final Allocation out, final Script.LaunchOptions options) {
        final byte[] ys = Read(ypsIn);
        final byte[] us = Read(uIn);
        final byte[] vs = Read(vIn);
        // The luma row stride is taken from the Y allocation's X size, so that allocation must be
        // as wide as the plane's row stride for padded rows to be skipped.
        final int yRowStride = ypsIn.getType().getX();
        // The output is read first so that pixels outside the launch window keep their previous
        // bytes.
        final byte[] pixels = Read(out);
        for (int y = options.getYStart(); y < options.getYEnd(); ++y) {
            for (int x = options.getXStart(); x < options.getXEnd(); ++x) {
                final int luma = ys[y * yRowStride + x] & 0xFF;
                // One chroma sample covers each 2x2 block: with uvRowStride 6 and uvPixelStride 2,
                // pixel (3, 1) reads index 0 * 6 + 1 * 2 = 2.
                final int uv = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;
                final int u = (us[uv] & 0xFF) - 128;
                final int v = (vs[uv] & 0xFF) - 128;
                // Output rows are picWidth pixels wide, with no padding.
                final int p = (y * picWidth + x) * 4;
                // For Y 100, U 90, V 200 (u -38, v 72), this gives R 200.9, G 61.7 and B 32.7,
                // rounded to 201, 62 and 33.
                pixels[p] = Clamp(luma + 1.402 * v);
                pixels[p + 1] = Clamp(luma - 0.344136 * u - 0.714136 * v);
                pixels[p + 2] = Clamp(luma + 1.772 * u);
                pixels[p + 3] = (byte) 255;
            }
        }
        out.copyFrom(pixels);
    }

    public void forEach_adjust(final Allocation in, final Allocation out) {
        final byte[] pixels = Read(in);
        for (int p = 0; p < pixels.length; p += 4) {
            Adjust(pixels, p, invert);
        }
        out.copyFrom(pixels);
    }

    /**
     * Reads blitInput (width x height) turned by rotation degrees; out is height x width for 90
     * and 270.
     */
    public void forEach_adjustRotate(final Allocation out) {
        final byte[] source = Read(blitInput);
        // width * height * 4 is the same size whichever way the frame turns.
        final byte[] pixels = new byte[width * height * 4];
        final boolean turned = rotation == 90 || rotation == 270;
        final int outWidth = turned ? height : width;
        final int outHeight = turned ? width : height;
        for (int y = 0; y < outHeight; ++y) {
            for (int x = 0; x < outWidth; ++x) {
                int sx = x;
                int sy = y;
                // Each branch maps an output position back to its source. For a 2x1 input at 90
                // degrees, output (0, 0) reads source (0, 0) and output (0, 1) reads (1, 0), which
                // puts the left pixel on top. Any other rotation value copies without turning.
                if (rotation == 90) {
                    sx = y;
                    sy = height - 1 - x;
                }
                else if (rotation == 180) {
                    sx = width - 1 - x;
                    sy = height - 1 - y;
                }
                else if (rotation == 270) {
                    sx = width - 1 - y;
                    sy = x;
                }
                final int p = (y * outWidth + x) * 4;
                System.arraycopy(source, (sy * width + sx) * 4, pixels, p, 4);
                Adjust(pixels, p, invert);
            }
        }
        out.copyFrom(pixels);
    }

    public void forEach_spline(final Allocation in, final Allocation out) {
        final byte[] pixels = Read(in);
        // The array order matches the R, G, B byte order of each pixel.
        final ChannelSpline[] splines = { splineRed, splineGreen, splineBlue };
        for (int p = 0; p < pixels.length; p += 4) {
            for (int c = 0; c < 3; ++c) {
                pixels[p + c] = Clamp(255.0 * ChannelSplinePreset.ComputeSplineY(splines[c], (pixels[p + c] & 0xFF) / 255.0f));
            }
            // invert is forced off here, but gamma and forceBW still apply after the curves.
            Adjust(pixels, p, false);
        }
        out.copyFrom(pixels);
    }

    public void destroy() {
        // Only references are cleared; gamma, forceBW, invert, strides and sizes keep their values
        // for the next launch.
        ypsIn = null;
        uIn = null;
        vIn = null;
        blitInput = null;
        splineRed = null;
        splineGreen = null;
        splineBlue = null;
    }

    /**
     * Gamma, then forceBW, then inversion on one pixel's R, G and B; alpha is kept.
     */
    private void Adjust(final byte[] pixels, final int p, final boolean invertColors) {
        for (int c = 0; c < 3; ++c) {
            // Raises each normalised channel to 1 / gamma: with gamma 2, 64 becomes 255 * (64 /
            // 255) ^ 0.5 = 127.7, rounded to 128.
            pixels[p + c] = Clamp(255.0 * Math.pow((pixels[p + c] & 0xFF) / 255.0, 1.0 / gamma));
        }
        if (forceBW) {
            // BT.601 luma weights, applied to the gamma-corrected channels.
            final byte grey = Clamp(0.299 * (pixels[p] & 0xFF) + 0.587 * (pixels[p + 1] & 0xFF) + 0.114 * (pixels[p + 2] & 0xFF));
            pixels[p] = grey;
            pixels[p + 1] = grey;
            pixels[p + 2] = grey;
        }
        if (invertColors) {
            for (int c = 0; c < 3; ++c) {
                pixels[p + c] = (byte) (255 - (pixels[p + c] & 0xFF));
            }
        }
    }

    private static byte[] Read(final Allocation allocation) {
        final byte[] bytes = new byte[allocation.getBytesSize()];
        allocation.copyTo(bytes);
        return bytes;
    }

    private static byte Clamp(final double c) {
        // Rounds, then limits the value to 0..255 before narrowing, so 300 gives 255 and -5 gives
        // 0 rather than wrapping.
        return (byte) Math.max(0, Math.min(255, Math.round(c)));
    }
}
