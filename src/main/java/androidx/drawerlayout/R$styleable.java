/*
 * Lists the drawer layout's styleable attribute ids and the index of its elevation entry.
 */
package androidx.drawerlayout;

public abstract class R$styleable
{
    public static final int[] DrawerLayout;
    public static final int DrawerLayout_elevation = 0;
    
    static {
        DrawerLayout = new int[] { 2130903491 };
    }
}
