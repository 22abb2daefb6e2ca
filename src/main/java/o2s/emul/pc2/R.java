package o2s.emul.pc2;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int gopc2_icn=0x7f020000;
        public static final int trspc2ann=0x7f020001;
        public static final int trspc2dn=0x7f020002;
        public static final int trspc2up=0x7f020003;
    }
    public static final class raw {
        public static final int syspc2=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
