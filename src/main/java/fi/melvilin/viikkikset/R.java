package fi.melvilin.viikkikset;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int melvilin_logo = 2130837504;
        public static int melvilin_mark = 2130837505;
        public static int ic_launcher = 2130837506;
        public static int launcher_foreground = 2130837507;
        public static int weather_cloud = 2130837508;
        public static int weather_fog = 2130837509;
        public static int weather_moon = 2130837510;
        public static int weather_partly = 2130837511;
        public static int weather_partly_night = 2130837512;
        public static int weather_rain = 2130837513;
        public static int weather_snow = 2130837514;
        public static int weather_sun = 2130837515;
        public static int weather_thunder = 2130837516;
        public static int weather_unknown = 2130837517;
        public static int weather_wind = 2130837518;
    }
    public static final class color {
        private color() {}
        public static int app_background = 2130771968;
        public static int icon_background = 2130771969;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130903040;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2130968576;
    }
}
