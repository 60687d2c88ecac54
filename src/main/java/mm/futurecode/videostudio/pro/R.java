package mm.futurecode.videostudio.pro;

public final class R {
    public static final class style {
        public static final int StudioTheme = 0x7f020000;
    }
    
    public static final class drawable {
        public static final int app_icon = 0x7f010000;
        public static final int ic_original = 0x7f010001;
    }
}
