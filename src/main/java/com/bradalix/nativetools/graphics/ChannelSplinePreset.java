/*
 * Bundles the red, green and blue curves of a named preset and turns them into a RenderScript
 * lookup table. CreateLUT samples each curve at 256 evenly spaced inputs through ComputeSplineY
 * and writes the results into a ScriptIntrinsicLUT. Destroy later releases that table.
 */
package com.bradalix.nativetools.graphics;

import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicLUT;

public class ChannelSplinePreset
{
    public ChannelSpline splineR;
    public ChannelSpline splineG;
    public ChannelSpline splineB;
    public String id;
    /**
     * Null until CreateLUT runs, and replaced on each call.
     */
    public ScriptIntrinsicLUT ScriptIntrinsicLUT;
    
    /**
     * Script-side forms of the three curves, set by whoever builds the preset.
     */
    public ScriptField_Spline.Item cacheR;
    public ScriptField_Spline.Item cacheG;
    public ScriptField_Spline.Item cacheB;
    
    // Evaluates the spline segment around x and clamps the result to [0, 1]
    static float ComputeSplineY(final ChannelSpline channelSpline, final float x) {
        int i = 0;
        // Walks forward while x lies past the segment's right knot and stops at the last segment,
        // so i ends in [0, xs.length - 2]. An x beyond the last knot is extrapolated and then
        // clamped. Example: xs = {0, 0.5, 1} and x = 0.75 give i = 1 and t = 0.5.
        while (channelSpline.xs.length - 2 > i) {
            if (!(x > channelSpline.xs[i + 1])) {
                break;
            }
            ++i;
        }
        // xs needs at least two values in ascending order. Equal neighbouring knots would make
        // this a division by zero.
        final float t = (x - channelSpline.xs[i]) / (channelSpline.xs[i + 1] - channelSpline.xs[i]);
        final float oneMinusT = 1.0f - t;
        // With knots at 0 and 1 and x = 0.5, this gives 0.5*ys[0] + 0.5*ys[1] + 0.125*(as[0] +
        // bs[0]).
        float y = oneMinusT * channelSpline.ys[i] + t * channelSpline.ys[i + 1] + t * oneMinusT * (channelSpline.as[i] * oneMinusT + channelSpline.bs[i] * t);
        // Clamping keeps the table within 0..255 after scaling.
        if (y < 0.0f) {
            y = 0.0f;
        }
        else if (y > 1.0f) {
            y = 1.0f;
        }
        return y;
    }
    
    public void CreateLUT(final RenderScript renderScript) {
        // The table works on 4-byte unsigned pixels, so the inputs and outputs passed to it must
        // be RGBA 8888.
        ScriptIntrinsicLUT = android.renderscript.ScriptIntrinsicLUT.create(renderScript, Element.U8_4(renderScript));
        for (int i = 0; i < 256; ++i) {
            // Entry i samples the curve at i/255. A result of 0.5 becomes round(127.5) = 128.
            final float x = i / 255.0f;
            final double red = ComputeSplineY(splineR, x);
            final double green = ComputeSplineY(splineG, x);
            final double blue = ComputeSplineY(splineB, x);
            // Every alpha value maps to 255, so the filtered output is fully opaque.
            this.ScriptIntrinsicLUT.setAlpha(i, 255);
            this.ScriptIntrinsicLUT.setRed(i, (int)Math.round(red * 255.0));
            this.ScriptIntrinsicLUT.setGreen(i, (int)Math.round(green * 255.0));
            this.ScriptIntrinsicLUT.setBlue(i, (int)Math.round(blue * 255.0));
        }
    }
    
    public void Destroy() {
        // The guard covers presets whose CreateLUT never ran.
        if (this.ScriptIntrinsicLUT != null) {
            this.ScriptIntrinsicLUT.destroy();
        }
    }
}
