/*
 * Carries one colour channel's curve: knot xs and ys, per-segment shape terms as and bs, and a
 * char tag.
 */
package com.bradalix.nativetools.graphics;

public class ChannelSpline
{
    public char tag;
    public float[] xs;
    public float[] ys;
    public float[] as;
    public float[] bs;
}
