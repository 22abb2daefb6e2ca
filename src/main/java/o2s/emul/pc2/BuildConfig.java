package o2s.emul.pc2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
