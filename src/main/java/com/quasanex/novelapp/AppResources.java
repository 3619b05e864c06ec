/*
 * Holds integer resource ids grouped by resource kind in nested classes, so other code can pass
 * them to Android calls that take an id. SplashActivity reads the splash layout and its view ids
 * from here, and BackgroundServiceManager reads the launch_logo drawable for its notification
 * icon.
 */
package com.quasanex.novelapp;

public final class AppResources {

    public static final class LayoutRes {
        /**
         * Inflated by SplashActivity.onCreate; if inflation throws, the splash is skipped and
         * MainActivity opens at once.
         */
        public static int activity_splash = 0x7f0c001c;
    }

    /**
     * Each id here is passed to findViewById after the splash layout is set, so it must name a
     * view inside that layout. Otherwise the lookup yields null and the splash falls through to
     * MainActivity.
     */
    public static final class IdRes {
        public static int titleTextView = 0x7f0901f9;
        public static int sloganTextView = 0x7f0901b5;
        public static int loadingContainer = 0x7f090108;
        public static int progressBar = 0x7f090174;
        public static int statusTextView = 0x7f0901ce;
        public static int contentContainer = 0x7f09008c;
        public static int logoImageView = 0x7f09010a;
    }

    public static final class DrawableRes {
        public static int launch_background = 0x7f0800b2;
        public static int ic_launcher_foreground = 0x7f0800a9;
        public static int launch_icon_large = 0x7f0800b3;
        public static int ic_launcher_background = 0x7f0800a8;
        /**
         * Used as the small icon of the ongoing notification built in
         * BackgroundServiceManager.startBackgroundService.
         */
        public static int launch_logo = 0x7f0800b4;
    }

    public static final class StringRes {
        public static int app_name = 0x7f11001f;
    }

    public static final class ColorRes {
        public static int background = 0x7f06001e;
        public static int tertiary = 0x7f060303;
        public static int accent = 0x7f060019;
        public static int launch_progress_bg = 0x7f060076;
        public static int launch_background = 0x7f060075;
        public static int launch_progress_fill = 0x7f060077;
        public static int launch_text_secondary = 0x7f060079;
        public static int launch_text_primary = 0x7f060078;
        public static int ink_green = 0x7f060073;
        public static int launch_accent = 0x7f060074;
        public static int primary = 0x7f0602ed;
        public static int secondary = 0x7f0602f8;
    }

    public static final class StyleRes {
        public static int NormalTheme = 0x7f120134;
        public static int SplashTheme = 0x7f1201af;
        public static int LaunchTheme = 0x7f12011f;
    }

    public static final class MipmapRes {
        public static int ic_launcher = 0x7f0e0000;
        public static int launcher_icon = 0x7f0e0003;
        public static int ic_launcher_round = 0x7f0e0001;
        public static int launch_image = 0x7f0e0002;
    }

    public static final class XmlRes {
        public static int file_paths = 0x7f140003;
        public static int backup_rules = 0x7f140000;
        public static int network_security_config = 0x7f140009;
        public static int data_extraction_rules = 0x7f140002;
    }
}
