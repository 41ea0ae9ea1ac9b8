/*
 * Maps string names to fixed int identifiers, with each value either given inline or assigned once
 * in the static initializer. Values ascend in declaration order, forming an unbroken run from
 * 2131689481 to 2131689507 before two higher inline values.
 */
package app.resources;

public final class StringIds {
    public static final int abc_action_bar_home_description = 2131689481;
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 2131689483;
    public static final int abc_action_mode_done = 2131689484;
    public static final int abc_activity_chooser_view_see_all = 2131689485;
    public static final int abc_activitychooserview_choose_application = 2131689486;
    /**
     * Start of the longest stretch of blank finals. The twelve names from here to
     * abc_prepend_shortcut_label take 2131689487 through 2131689498 in the static block.
     */
    public static final int abc_capital_off;
    public static final int abc_capital_on;
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    public static final int abc_search_hint = 2131689499;
    public static final int abc_searchview_description_clear = 2131689500;
    public static final int abc_searchview_description_query = 2131689501;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 2131689503;
    public static final int abc_searchview_description_voice = 2131689504;
    public static final int abc_shareactionprovider_share_with = 2131689505;
    public static final int abc_shareactionprovider_share_with_application = 2131689506;
    public static final int abc_toolbar_collapse_description = 2131689507;
    /**
     * Past the run: 2131689507 is followed by 2131689790 and then 2131689801, both set inline.
     */
    public static final int search_menu_title = 2131689790;
    public static final int status_bar_notification_info_overflow = 2131689801;

    static {
        // Assigned in declaration order, so abc_action_bar_up_description gets 2131689482, between
        // the inline 2131689481 and 2131689483. Each blank final must be assigned exactly once, or
        // the class does not compile.
        abc_action_bar_up_description = 2131689482;
        abc_capital_off = 2131689487;
        abc_capital_on = 2131689488;
        abc_menu_alt_shortcut_label = 2131689489;
        abc_menu_ctrl_shortcut_label = 2131689490;
        abc_menu_delete_shortcut_label = 2131689491;
        abc_menu_enter_shortcut_label = 2131689492;
        abc_menu_function_shortcut_label = 2131689493;
        abc_menu_meta_shortcut_label = 2131689494;
        abc_menu_shift_shortcut_label = 2131689495;
        abc_menu_space_shortcut_label = 2131689496;
        abc_menu_sym_shortcut_label = 2131689497;
        abc_prepend_shortcut_label = 2131689498;
        abc_searchview_description_search = 2131689502;
    }
}
