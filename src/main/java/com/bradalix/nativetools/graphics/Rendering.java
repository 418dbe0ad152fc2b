/*
 * Converts camera frames in YUV_420_888 layout into RGBA RenderScript allocations and draws them
 * into an output allocation. Along the way it can apply per-channel colour curves, a lookup table,
 * gamma, black-and-white, inversion or rotation. Each blit path first calls
 * CreateRgbAllocationFromYUV420888, which uploads the three planes into a ScriptC_Scripts instance
 * and runs its YUV kernel. It then runs one more kernel or LUT pass into the output and sends it;
 * only BlitWithLUT and BlitAdjust make sending depend on IO usage. Named spline presets live in a
 * static map, each with a LUT built once when it is registered. Three blit methods create and
 * destroy their own script, while BlitWithLUT and BlitAdjust reuse one passed in by the caller.
 */
package com.bradalix.nativetools.graphics;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicLUT;
import android.renderscript.Type;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Rendering
{
    /**
     * Shared source of the seed that TestOutput passes to the random-fill kernel.
     */
    public final static Random RANDOM = new Random();

    /**
     * Gates most debug logging. TestOutput logs its progress whether or not this is set.
     */
    public static boolean Verbose = false;

    /**
     * Fills the allocation with random values through the script's kernel, seeded on each call,
     * then sends it to its consumer. A null allocation is only logged. The script is created and
     * destroyed within the call.
     */
    public static void TestOutput(final RenderScript renderScript, final Allocation allocation) {
        Log.d("TestOutput", "launched");
        if (allocation == null) {
            Log.d("TestOutput", "outTexture is NULL");
            return;
        }

        Log.d("TestOutput", allocation.toString());
        final ScriptC_Scripts script = new ScriptC_Scripts(renderScript);
        script.set_random(RANDOM.nextInt());

        if (Verbose) Log.d("TestOutput", "received " + allocation.getBytesSize() + " bytes");

        Log.d("TestOutput", "starting foreach..");
        script.forEach_fillWithRandom(allocation);
        Log.d("TestOutput", "foreach success");

        allocation.ioSend();
        script.destroy();
    }

    /**
     * Returns false only for a null output. Otherwise it converts the frame to RGBA, copies it
     * into outTexture with the blit kernel, sends it, and frees the temporary texture and the
     * script.
     */
    public static boolean BlitYuv420888toRGB(final RenderScript rs, final android.media.Image input, final Allocation outTexture) {
        if (outTexture == null) {
            if (Verbose) Log.d("BlitYuv420888toRGB", "outTexture is NULL");
            return false;
        }

        if (Verbose) Log.d("BlitYuv420888toRGB", "launched");
        final ScriptC_Scripts script = new ScriptC_Scripts(rs);

        if (Verbose) Log.d("BlitYuv420888toRGB", "created script");

        final Allocation rgbTexture = CreateRgbAllocationFromYUV420888(rs, script, input);
        if (Verbose) Log.d("BlitYuv420888toRGB", "created rgbTexture");

        if (Verbose)
            Log.d("BlitYuv420888toRGB", "input " + outTexture.getBytesSize() + " -> out " + outTexture.getBytesSize() + " bytes");

        script.forEach_blit(rgbTexture, outTexture);
        outTexture.ioSend();

        rgbTexture.destroy();
        script.destroy();
        return true;
    }

    /**
     * Copies the Y, U and V planes out of the image, binds them as script globals, and runs the
     * YUV kernel into a new picWidth × picHeight RGBA allocation. The caller must destroy that
     * allocation. The input allocations are destroyed before this returns.
     */
    public static Allocation CreateRgbAllocationFromYUV420888(final RenderScript rs, final ScriptC_Scripts script, final android.media.Image input) {
        if (Verbose) Log.d("CreateRgbAllocation", "launched");
        final int picHeight = input.getHeight();
        final int picWidth = input.getWidth();

        if (Verbose) Log.d("CreateRgbAllocation", "assembling buffer..");
        final android.media.Image.Plane[] planes = input.getPlanes();

        ByteBuffer i0buffer = planes[0].getBuffer();
        int i0bufferCapacity = i0buffer.remaining();
        final int y_rows = (i0bufferCapacity + planes[0].getRowStride() - 1) / planes[0].getRowStride();
        // The array spans whole rows even when the last row lacks padding, so it matches the Y
        // allocation's size. For example, stride 640 with 307,196 bytes gives 480 rows and 307,200
        // bytes, with the last 4 left zero.
        byte[] i0bytes = new byte[y_rows * planes[0].getRowStride()];
        // Reading advances each plane buffer's position to its end.
        i0buffer.get(i0bytes, 0, i0bufferCapacity);

        ByteBuffer i1buffer = planes[1].getBuffer();
        int i1bufferCapacity = i1buffer.remaining();
        byte[] i1bytes = new byte[i1bufferCapacity];
        i1buffer.get(i1bytes);

        ByteBuffer i2buffer = planes[2].getBuffer();
        byte[] i2bytes = new byte[i2buffer.remaining()];
        i2buffer.get(i2bytes);

        final int y_rowStride = planes[0].getRowStride();
        final int uv_rowStride = planes[1].getRowStride();
        // Only plane 1's row and pixel strides are handed to the script. The pixel stride is the
        // byte step between neighbouring chroma samples in a row.
        final int uv_pixelStride = planes[1].getPixelStride();

        final Type.Builder ypbType = new Type.Builder(rs, Element.U8(rs));
        // Width is the row stride, so padding bytes are included. Rows are bytes divided by
        // stride, rounded up for a last row without padding: 307,200 bytes at stride 640 gives 480.
        ypbType.setX(y_rowStride).setY(y_rows);

        final Allocation ypsIn = Allocation.createTyped(rs, ypbType.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_GRAPHICS_CONSTANTS);
        ypsIn.copyFrom(i0bytes);
        script.set_ypsIn(ypsIn);

        final Type.Builder uvbType = new Type.Builder(rs, Element.U8(rs));
        // One 1D type sized from plane 1's byte count serves both the U and V allocations.
        uvbType.setX(i1bufferCapacity);

        final Allocation uIn = Allocation.createTyped(rs, uvbType.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_GRAPHICS_CONSTANTS);
        uIn.copyFrom(i1bytes);
        script.set_uIn(uIn);

        final Allocation vIn = Allocation.createTyped(rs, uvbType.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_GRAPHICS_CONSTANTS);
        vIn.copyFrom(i2bytes);
        script.set_vIn(vIn);

        script.set_picWidth(picWidth);
        script.set_uvRowStride(uv_rowStride);
        script.set_uvPixelStride(uv_pixelStride);

        final Type.Builder rgbType = new Type.Builder(rs, Element.RGBA_8888(rs));
        rgbType.setX(picWidth).setY(picHeight);
        final Allocation rgbTexture = Allocation.createTyped(rs, rgbType.create(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_GRAPHICS_CONSTANTS);

        if (Verbose) Log.d("CreateRgbAllocation", "created yuvBitmap" + picWidth + "x" + picHeight);

        final Script.LaunchOptions launchOption = new Script.LaunchOptions();
        // The launch range covers picWidth columns and y_rows rows of the RGBA output.
        launchOption.setX(0, picWidth);
        launchOption.setY(0, y_rows);

        if (Verbose) Log.d("CreateRgbAllocation", "launching ForEach..");
        script.forEach_YuvToRGB(rgbTexture, launchOption);
        if (Verbose) Log.d("CreateRgbAllocation", "ForEach success!");

        // Only rgbTexture outlives the call.
        ypsIn.destroy();
        uIn.destroy();
        vIn.destroy();

        if (Verbose) Log.d("CreateRgbAllocation", "returning..");
        return rgbTexture;
    }

    /**
     * Wraps a curve for the script without copying it: the item shares the four arrays. The char
     * tag is narrowed to short, so 'R' becomes 82.
     */
    static ScriptField_Spline.Item ToRenderer(final ChannelSpline splineChannel) {
        final ScriptField_Spline.Item item = new ScriptField_Spline.Item();
        item.as = splineChannel.as;
        item.bs = splineChannel.bs;
        item.xs = splineChannel.xs;
        item.ys = splineChannel.ys;
        item.tag = (short) splineChannel.tag;
        return item;
    }

    /**
     * Named presets shared by all callers. currentPreset is cleared whenever an existing name is
     * replaced.
     */
    static Map<String, ChannelSplinePreset> _presets = new HashMap<String, ChannelSplinePreset>();
    static String currentPreset;

    /**
     * Returns a new list of the registered names in the map's iteration order, which HashMap does
     * not define.
     */
    public static List<String> GetAvailableSplinePresets() {
        final List<String> presets = new ArrayList<String>();
        for (final Map.Entry<String, ChannelSplinePreset> entry : _presets.entrySet()) {
            presets.add(entry.getKey());
        }
        return presets;
    }

    /**
     * Adds or replaces the preset under this name. An old preset's LUT is destroyed first, and the
     * new preset keeps the given spline objects by reference and builds its LUT at once. Returns
     * true and clears currentPreset only when the name already existed.
     */
    public static boolean AddUpdateSplinesPreset(final RenderScript rs, final String splineSetName, final ChannelSpline splineRed, final ChannelSpline splineGreen, final ChannelSpline splineBlue) {
        boolean found = false;

        final ChannelSplinePreset preset = _presets.get(splineSetName);
        if (preset != null) {
            found = true;
            preset.Destroy();
        }

        final ChannelSplinePreset splinePreset = new ChannelSplinePreset();
        splinePreset.id = splineSetName;
        splinePreset.splineR = splineRed;
        splinePreset.splineG = splineGreen;
        splinePreset.splineB = splineBlue;
        splinePreset.cacheR = ToRenderer(splineRed);
        splinePreset.cacheG = ToRenderer(splineGreen);
        splinePreset.cacheB = ToRenderer(splineBlue);
        splinePreset.CreateLUT(rs);

        _presets.put(splineSetName, splinePreset);

        if (found) {
            currentPreset = null;
            return true;
        }
        return false;
    }

    /**
     * Throws UserException when no preset has this name. Otherwise it maps the frame's RGBA
     * through the preset's prebuilt LUT straight into outTexture, so outTexture must be RGBA 8888
     * and the size of the frame.
     */
    public static boolean BlitWithPresetYuv420888toRGB(final RenderScript rs, final android.media.Image input, final Allocation outTexture, final String splineSetName, final float gamma, final boolean forceBW) throws UserException {
        final ChannelSplinePreset preset = _presets.get(splineSetName);
        if (preset == null) {
            throw new UserException("Preset not found: " + splineSetName, new Throwable("Oops!"));
        }

        final ScriptC_Scripts script = new ScriptC_Scripts(rs);

        final Allocation rgbTexture = CreateRgbAllocationFromYUV420888(rs, script, input);
        if (Verbose) Log.d("BlitWithFilters", "created rgbTexture");

        preset.ScriptIntrinsicLUT.forEach(rgbTexture, outTexture);

        outTexture.ioSend();

        rgbTexture.destroy();
        script.destroy();
        return true;
    }

    /**
     * Unlike the preset path, this builds no table. It sends the three curves to the script on
     * every frame, where they are evaluated together with gamma and the black-and-white switch.
     */
    public static boolean BlitWithFiltersYuv420888toRGB(final RenderScript rs, final android.media.Image input, final Allocation outTexture, final ChannelSpline splineR, final ChannelSpline splineG, final ChannelSpline splineB, final float gamma, final boolean forceBW) {
        final ScriptC_Scripts script = new ScriptC_Scripts(rs);

        final Allocation rgbTexture = CreateRgbAllocationFromYUV420888(rs, script, input);
        if (Verbose) Log.d("BlitWithFilters", "created rgbTexture");

        script.set_forceBW(forceBW);
        script.set_gamma(gamma);

        script.set_splineRed(ToRenderer(splineR));
        script.set_splineGreen(ToRenderer(splineG));
        script.set_splineBlue(ToRenderer(splineB));

        script.forEach_spline(rgbTexture, outTexture);

        outTexture.ioSend();

        rgbTexture.destroy();
        script.destroy();
        return true;
    }

    /**
     * Uses the caller's script and leaves it alive, so the caller must destroy it. The frame goes
     * through the LUT into a temporary of the same type, then through the adjust kernel with
     * gamma.
     */
    public static boolean BlitWithLUT(final RenderScript rs, final ScriptC_Scripts script, final ScriptIntrinsicLUT rendererLut, final android.media.Image input, final Allocation outTexture, final int rotation, final float gamma) {
        final Allocation rgbTexture = CreateRgbAllocationFromYUV420888(rs, script, input);
        final Allocation rgbTextureWithLut = Allocation.createTyped(rs, rgbTexture.getType(), Allocation.USAGE_SCRIPT);

        if (Verbose) Log.d("BlitWithLUT", "applying lut..");
        rendererLut.forEach(rgbTexture, rgbTextureWithLut);
        if (Verbose) Log.d("BlitWithLUT", "rendererLut success");

        // Script globals persist between calls on a reused script, so invert and forceBW are reset
        // here in case BlitAdjust set them.
        script.set_invert(false);
        script.set_forceBW(false);
        script.set_gamma(gamma);

        final int height = input.getHeight();
        final int width = input.getWidth();
        script.set_width(width);
        script.set_height(height);

        if (Verbose) Log.d("BlitWithLUT", "Launching adjust..");
        // A nonzero rotation runs adjustRotate, which takes only the output and reads the source
        // through the blitInput global, using the width and height set above.
        if (rotation != 0) {
            script.set_blitInput(rgbTextureWithLut);
            script.set_rotation(rotation);
            script.forEach_adjustRotate(outTexture);
        }
        else {
            script.forEach_adjust(rgbTextureWithLut, outTexture);
        }
        if (Verbose) Log.d("BlitWithLUT", "adjust ok");

        // Only IO-output allocations are sent, so plain allocations can also serve as targets.
        if ((outTexture.getUsage() & Allocation.USAGE_IO_OUTPUT) == Allocation.USAGE_IO_OUTPUT) {
            outTexture.ioSend();
        }

        rgbTextureWithLut.destroy();
        rgbTexture.destroy();
        return true;
    }

    /**
     * Follows the same flow as BlitWithLUT without the table. The caller's script gets invert,
     * forceBW and gamma, the frame is adjusted or rotated into outTexture, and only the temporary
     * RGBA texture is freed.
     */
    public static boolean BlitAdjust(final RenderScript rs, final ScriptC_Scripts script, final android.media.Image input, final Allocation outTexture, final int rotation, final float gamma, final boolean forceBW, final boolean invert) {
        final Allocation rgbTexture = CreateRgbAllocationFromYUV420888(rs, script, input);

        script.set_invert(invert);
        script.set_forceBW(forceBW);
        script.set_gamma(gamma);

        final int height = input.getHeight();
        final int width = input.getWidth();

        script.set_width(width);
        script.set_height(height);

        if (rotation != 0) {
            script.set_rotation(rotation);
            script.set_blitInput(rgbTexture);
            script.forEach_adjustRotate(outTexture);
        }
        else {
            script.forEach_adjust(rgbTexture, outTexture);
        }

        if ((outTexture.getUsage() & Allocation.USAGE_IO_OUTPUT) == Allocation.USAGE_IO_OUTPUT) {
            outTexture.ioSend();
        }

        rgbTexture.destroy();
        return true;
    }
}
