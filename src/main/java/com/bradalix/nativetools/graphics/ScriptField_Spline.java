package com.bradalix.nativetools.graphics;

/**
 * The script's view of a ChannelSpline.
 */
public class ScriptField_Spline
{
    public static class Item
    {
        public float[] xs;
        public float[] ys;
        public float[] as;
        public float[] bs;
        public short tag;
    }
}
