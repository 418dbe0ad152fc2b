/*
 * Groups arrays of attribute ids for several styleables, including one for the swipe refresh
 * layout, and fills them once in the static initializer.
 */
package androidx.swiperefreshlayout;

public abstract class R$styleable
{
    public static final int[] ColorStateListItem;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] GradientColor;
    public static final int[] GradientColorItem;
    public static final int[] SwipeRefreshLayout;
    /**
     * Position 0 in the one-element SwipeRefreshLayout array, used when attributes are read by
     * index.
     */
    public static final int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;
    
    static {
        ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130903093, 2130903721 };
        FontFamily = new int[] { 2130903597, 2130903598, 2130903599, 2130903600, 2130903601, 2130903602, 2130903603, 2130903604 };
        FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903595, 2130903605, 2130903606, 2130903607, 2130904390 };
        GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        GradientColorItem = new int[] { 16843173, 16844052 };
        SwipeRefreshLayout = new int[] { 2130904201 };
    }
}
