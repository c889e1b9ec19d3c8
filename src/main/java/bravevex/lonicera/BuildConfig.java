package bravevex.lonicera;

public final class BuildConfig {

    public static final boolean DEBUG = true;

}
