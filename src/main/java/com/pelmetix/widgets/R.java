package com.pelmetix.widgets;

public final class R {
    public static final class style {
        public static final int Theme_Uni_Black_DialogWhenLarge = 2131231005;
    }

    public static final class string {
        public static final int album_summary;
        public static final int bottom = 2131099698;
        public static final int center = 2131099699;
        public static final int close = 2131099703;
        public static final int current_wallpaper = 2131099705;
        public static final int gallery = 2131099710;
        public static final int ggv_loading = 2131099724;
        public static final int horizontal = 2131099730;
        public static final int hours_suffix = 2131099731;
        public static final int left = 2131099734;
        public static final int minutes_suffix = 2131099763;
        public static final int never_show_again = 2131099787;
        public static final int no_albums_found = 2131099789;
        public static final int no_thanks = 2131099790;
        public static final int rate_app = 2131099853;
        public static final int right = 2131099855;
        public static final int seconds_suffix = 2131099862;
        public static final int select_album_title = 2131099863;
        public static final int select_folder_title = 2131099864;
        public static final int slide_show = 2131099867;
        public static final int tab_custom = 2131099870;
        public static final int tab_embedded = 2131099871;
        public static final int tab_recent = 2131099872;
        public static final int tab_swatches = 2131099873;
        public static final int tap_to_select = 2131099874;
        public static final int top = 2131099876;
        public static final int vertical = 2131099879;

        static {
            album_summary = 2131099695;
        }
    }

    public static final class layout {
        public static final int directory_selection_dialog;
        public static final int file_list_item;
        public static final int gallery_album_list_item;
        public static final int gallery_album_selection_dialog;
        public static final int more_apps_activity = 2130903075;
        public static final int more_apps_list_item = 2130903076;
        public static final int more_apps_list_item_virtual = 2130903077;
        public static final int preference_action_widget;
        public static final int preference_checkbox_action;
        public static final int preference_checkbox_action_widget = 2130903095;
        public static final int preference_color_multi_choice_dialog;
        public static final int preference_color_multi_choice_grid_item;
        public static final int preference_color_multi_choice_widget;
        public static final int preference_color_picker_dialog;
        public static final int preference_color_picker_swatches;
        public static final int preference_color_picker_swatches_dialog;
        public static final int preference_color_picker_widget;
        public static final int preference_gravity_board;
        public static final int preference_gravity_dialog;
        public static final int preference_gravity_widget;

        static {
            directory_selection_dialog = 2130903067;
            file_list_item = 2130903068;
            gallery_album_list_item = 2130903069;
            gallery_album_selection_dialog = 2130903070;
            preference_action_widget = 2130903093;
            preference_checkbox_action = 2130903094;
            preference_color_multi_choice_dialog = 2130903096;
            preference_color_multi_choice_grid_item = 2130903097;
            preference_color_multi_choice_widget = 2130903098;
            preference_color_picker_dialog = 2130903099;
            preference_color_picker_swatches = 2130903100;
            preference_color_picker_swatches_dialog = 2130903101;
            preference_color_picker_widget = 2130903102;
            preference_gravity_board = 2130903103;
            preference_gravity_dialog = 2130903104;
            preference_gravity_widget = 2130903105;
        }
    }

    public static final class id {
        public static final int action_button;
        public static final int action_button_iv;
        public static final int action_widget;
        public static final int app_descr = 2131492979;
        public static final int app_icon = 2131492976;
        public static final int app_name = 2131492977;
        public static final int check;
        public static final int checkbox;
        public static final int checkbox_action_button;
        public static final int checkbox_action_container;
        public static final int checkbox_action_pref;
        public static final int checkbox_container;
        public static final int close;
        public static final int color;
        public static final int color_container = 2131493011;
        public static final int color_hex;
        public static final int color_hsv_alpha;
        public static final int color_hsv_hue;
        public static final int color_hsv_value;
        public static final int color_value;
        public static final int color_value_multi;
        public static final int current_dir;
        public static final int dev_name = 2131492978;
        public static final int file_list;
        public static final int gravity_board;
        public static final int grid;
        public static final int header;
        public static final int library_gravity_dialog_btn_horz_center;
        public static final int library_gravity_dialog_btn_horz_left;
        public static final int library_gravity_dialog_btn_horz_right;
        public static final int library_gravity_dialog_btn_vert_bottom;
        public static final int library_gravity_dialog_btn_vert_center;
        public static final int library_gravity_dialog_btn_vert_top;
        public static final int library_gravity_dialog_horz_group;
        public static final int library_gravity_dialog_vert_group;
        public static final int library_widget_gravity_board;
        public static final int library_widget_gravity_board_disabler;
        public static final int pager;
        public static final int preview;
        public static final int progress;
        public static final int summary;
        public static final int tap_to_select;
        public static final int title;
        public static final int widget_frame_inner = 2131493009;
        public static final int widget_frame_outer;

        static {
            action_button = 2131493000;
            action_button_iv = 2131493001;
            action_widget = 2131492999;
            check = 2131492974;
            checkbox = 2131492943;
            checkbox_action_button = 2131493005;
            checkbox_action_container = 2131493004;
            checkbox_action_pref = 2131493003;
            checkbox_container = 2131492971;
            close = 2131492972;
            color = 2131493007;
            color_hex = 2131493015;
            color_hsv_alpha = 2131493012;
            color_hsv_hue = 2131493014;
            color_hsv_value = 2131493013;
            color_value = 2131493017;
            color_value_multi = 2131493010;
            current_dir = 2131492967;
            file_list = 2131492968;
            gravity_board = 2131493028;
            grid = 2131493006;
            header = 2131493018;
            library_gravity_dialog_btn_horz_center = 2131493026;
            library_gravity_dialog_btn_horz_left = 2131493025;
            library_gravity_dialog_btn_horz_right = 2131493027;
            library_gravity_dialog_btn_vert_bottom = 2131493023;
            library_gravity_dialog_btn_vert_center = 2131493022;
            library_gravity_dialog_btn_vert_top = 2131493021;
            library_gravity_dialog_horz_group = 2131493024;
            library_gravity_dialog_vert_group = 2131493020;
            library_widget_gravity_board = 2131493029;
            library_widget_gravity_board_disabler = 2131493030;
            pager = 2131493019;
            preview = 2131492970;
            progress = 2131493002;
            summary = 2131492969;
            tap_to_select = 2131493016;
            title = 2131492877;
            widget_frame_outer = 2131493008;
        }
    }

    public static final class drawable {
        public static final int bg_color_picker_preference = 2130837587;
        public static final int bg_color_picker_preference_fill = 2130837588;
        public static final int bg_color_picker_preference_full;
        public static final int bg_dim = 2130837590;
        public static final int color_hue;
        public static final int color_seekselector;
        public static final int color_seekselector_flip;
        public static final int color_selector;
        public static final int ic_file;
        public static final int ic_folder;
        public static final int ic_folder_open = 2130837618;
        public static final int ic_gravity_board;
        public static final int ic_gravity_board_horizontal;
        public static final int ic_gravity_board_vertical;
        public static final int ic_gravity_thumb = 2130837622;
        public static final int ic_menu_selectall_holo_dark;
        public static final int mark_tick = 2130837635;
        public static final int mark_tick_off_normal = 2130837636;
        public static final int mark_tick_off_pressed = 2130837637;
        public static final int mark_tick_on_normal = 2130837638;
        public static final int mark_tick_on_pressed = 2130837639;
        public static final int mark_tick_simple = 2130837640;
        public static final int more_apps_market = 2130837651;

        static {
            bg_color_picker_preference_full = 2130837589;
            color_hue = 2130837591;
            color_seekselector = 2130837592;
            color_seekselector_flip = 2130837593;
            color_selector = 2130837594;
            ic_file = 2130837616;
            ic_folder = 2130837617;
            ic_gravity_board = 2130837619;
            ic_gravity_board_horizontal = 2130837620;
            ic_gravity_board_vertical = 2130837621;
            ic_menu_selectall_holo_dark = 2130837626;
        }
    }

    public static final class dimen {
        public static final int preference_checkbox_action_middle_margin = 2131165205;
        public static final int preference_left_margin = 2131165206;
        public static final int preference_right_margin = 2131165207;
    }
}
