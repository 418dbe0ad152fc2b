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
    public ScriptIntrinsicLUT ScriptIntrinsicLUT;
    
    public ScriptField_Spline.Item cacheR;
    public ScriptField_Spline.Item cacheG;
    public ScriptField_Spline.Item cacheB;
    
    // Evaluates the spline segment around n and clamps the result to [0, 1]
    static float ComputeSplineY(final ChannelSpline channelSpline, final float n) {
        int i = 0;
        while (channelSpline.xs.length - 2 > i) {
            if (!(n > channelSpline.xs[i + 1])) {
                break;
            }
            ++i;
        }
        // xs[i] must differ from xs[i + 1], otherwise this divides by zero.
        final float n2 = (n - channelSpline.xs[i]) / (channelSpline.xs[i + 1] - channelSpline.xs[i]);
        final float n3 = 1.0f - n2;
        // With knots at x 0 and 1 and n = 0.5, this gives 0.5*ys[0] + 0.5*ys[1] + 0.125*(as[0] +
        // bs[0]).
        float n4 = n3 * channelSpline.ys[i] + n2 * channelSpline.ys[i + 1] + n2 * n3 * (channelSpline.as[i] * n3 + channelSpline.bs[i] * n2);
        if (n4 < 0.0f) {
            n4 = 0.0f;
        }
        else if (n4 > 1.0f) {
            n4 = 1.0f;
        }
        return n4;
    }
    
    /**
     * Bakes 256 entries, with entry i evaluating each spline at i/255. Clamping keeps outputs
     * within 0..255, and alpha stays opaque. The three splines must be set first.
     */
    public void CreateLUT(final RenderScript renderScript) {
        ScriptIntrinsicLUT = android.renderscript.ScriptIntrinsicLUT.create(renderScript, Element.U8_4(renderScript));
        for (int i = 0; i < 256; ++i) {
            final float n = i / 255.0f;
            final double n2 = ComputeSplineY(splineR, n);
            final double n3 = ComputeSplineY(splineG, n);
            final double n4 = ComputeSplineY(splineB, n);
            this.ScriptIntrinsicLUT.setAlpha(i, 255);
            this.ScriptIntrinsicLUT.setRed(i, (int)Math.round(n2 * 255.0));
            this.ScriptIntrinsicLUT.setGreen(i, (int)Math.round(n3 * 255.0));
            this.ScriptIntrinsicLUT.setBlue(i, (int)Math.round(n4 * 255.0));
        }
    }
    
    /**
     * Only the LUT is released; the cache items are left as they are.
     */
    public void Destroy() {
        if (this.ScriptIntrinsicLUT != null) {
            this.ScriptIntrinsicLUT.destroy();
        }
    }
}
