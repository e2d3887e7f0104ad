package app.daftar.notes;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 0x7f040000;
        public static int card = 0x7f040003;
        public static int cream = 0x7f04000f;
        public static int ink = 0x7f040010;
        public static int line = 0x7f040011;
        public static int mut = 0x7f040012;
    }

    public static final class drawable {
        private drawable() {}

        public static int boot_blank = 0x7f060000;
        public static int dlg_bg = 0x7f060014;
        public static int dlg_btn_primary = 0x7f060015;
        public static int dlg_btn_text = 0x7f060016;
        public static int ic_bg = 0x7f060019;
        public static int ic_fg = 0x7f06001a;
    }

    public static final class font {
        private font() {}

        public static int plexarabic = 0x7f070000;
        public static int plexarabic_bold = 0x7f070001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class string {
        private string() {}

        public static int set_update_hint = 0x7f0c0012;
        public static int set_update_ready = 0x7f0c0013;
    }

    public static final class style {
        private style() {}

        public static int AppDialogBar = 0x7f0d0000;
        public static int AppDialogButtonPrimary = 0x7f0d0001;
        public static int AppDialogButtonText = 0x7f0d0002;
        public static int AppDialogText = 0x7f0d0003;
        public static int AppDialogTextSmall = 0x7f0d0004;
        public static int AppDialogTextTitle = 0x7f0d0005;
        public static int AppDialogTheme = 0x7f0d0006;
        public static int AppDialogTitle = 0x7f0d0007;
        public static int AppTheme = 0x7f0d0008;
        public static int AppTheme_Base = 0x7f0d0009;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;
    }
}
