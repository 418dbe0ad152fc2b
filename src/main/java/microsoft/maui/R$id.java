/*
 * Declares one integer resource identifier constant inside an abstract holder class.
 */
package microsoft.maui;

public abstract class R$id {
			public static final int maui_custom_view_target_running_callbacks_tag = 2131231014;
}
