/*
 * Runs itself as a JUnit test so that Robolectric can supply the Android classes. main stores the
 * two paths as system properties and starts run, which reads the photo, packs its centre square as
 * a 224x224 float RGB buffer and prints the first pixel. run then turns the photo into a YUV
 * frame, filters it through a "warm" spline preset into an RGBA allocation and writes that as a
 * PNG. The process exits 2 on a wrong argument count, 1 if the test failed and 0 otherwise.
 */
package com.bradalix.nativetools.example;

import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.bradalix.nativetools.buffers.NativeBuffers;
import com.bradalix.nativetools.graphics.ChannelSpline;
import com.bradalix.nativetools.graphics.Rendering;
import com.bradalix.nativetools.stubs.CameraFrame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does an app's part with the library, under Robolectric in place of a device: packs a photo for
 * a model, then filters it as a camera frame through a spline preset and writes the result as a
 * PNG. Usage: PhotoFilterExample PHOTO OUT.png
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoFilterExample
{
    public static void main(final String[] args) {
        if (args.length != 2) {
            System.out.println("Usage: PhotoFilterExample PHOTO OUT.png");
            System.exit(2);
        }
        // The sandbox loads its own copy of this class, so the paths travel as properties.
        System.setProperty("example.photo", args[0]);
        System.setProperty("example.out", args[1]);
        // Any exception thrown by run becomes a failure here, and its message is printed before
        // the exit code is chosen.
        final Result result = JUnitCore.runClasses(PhotoFilterExample.class);
        for (final Failure failure : result.getFailures()) {
            System.out.println(failure.getMessage());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Builds a three-knot curve at x 0, 0.5 and 1, with zero as and bs for its two segments, which
     * keeps the curve straight between knots; for example Spline(0f, 0.6f, 1f) maps 0.25 to 0.3.
     */
    private static ChannelSpline Spline(final float low, final float middle, final float high) {
        final ChannelSpline spline = new ChannelSpline();
        spline.xs = new float[] { 0f, 0.5f, 1f };
        spline.ys = new float[] { low, middle, high };
        spline.as = new float[] { 0f, 0f };
        spline.bs = new float[] { 0f, 0f };
        return spline;
    }

    @Test
    public void run() throws Exception {
        final String photoPath = System.getProperty("example.photo");
        final String outPath = System.getProperty("example.out");
        final byte[] photo;
        try {
            photo = Files.readAllBytes(Paths.get(photoPath));
        }
        catch (IOException ex) {
            throw new IOException("Cannot read the photo " + photoPath);
        }
        // With the 12 bytes a pixel that the tests check, this buffer holds 224 * 224 * 12 =
        // 602112 bytes; a null result means the bytes did not decode.
        final ByteBuffer rgb = NativeBuffers.GetPhotoAsRgbByteBuffer(photo, 224, 224);
        if (rgb == null) {
            throw new IOException("Cannot decode the photo " + photoPath);
        }
        // Each getFloat advances the position, so these three reads are the first pixel's R, G and
        // B in order.
        System.out.println("RGB buffer: " + rgb.capacity() + " bytes; first pixel "
                + rgb.getFloat() + ", " + rgb.getFloat() + ", " + rgb.getFloat());

        final CameraFrame frame = CameraFrame.FromBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
        final int width = frame.getWidth();
        final int height = frame.getHeight();
        final RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        // The preset lifts red midtones (0.5 becomes 0.6), leaves green straight and pulls blue
        // down (0.5 becomes 0.4, 1 becomes 0.9); it must be added before the blit asks for it by
        // name.
        Rendering.AddUpdateSplinesPreset(rs, "warm", Spline(0f, 0.6f, 1f), Spline(0f, 0.5f, 1f), Spline(0f, 0.4f, 0.9f));
        final Type type = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height).create();
        final Allocation out = Allocation.createTyped(rs, type, Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
        Rendering.BlitWithPresetYuv420888toRGB(rs, frame, out, "warm", 1f, false);

        // The allocation holds four bytes a pixel, R, G, B, A. Alpha is dropped, and each byte is
        // masked with 0xFF so values above 127 do not sign-extend; for example, bytes 201, 62, 33
        // pack to 0xC93E21.
        final byte[] pixels = new byte[out.getBytesSize()];
        out.copyTo(pixels);
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width * height; ++i) {
            image.setRGB(i % width, i / width, (pixels[i * 4] & 0xFF) << 16 | (pixels[i * 4 + 1] & 0xFF) << 8 | (pixels[i * 4 + 2] & 0xFF));
        }
        out.destroy();
        rs.destroy();
        ImageIO.write(image, "png", new File(outPath));
        System.out.println("Filtered PNG: " + outPath + ", " + width + "x" + height);
    }
}
