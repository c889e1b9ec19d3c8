package bravevex.lonicera.config;

/**
 * Constants shared by the app's parts.
 */
public class Constants {

    /**
     * Ends the names of the message actions meant for this app (e.g. "action.uv.chanaged.lonicera"),
     * so that packets for the other apps of the same account are left to them.
     */
    public static final String ACTION_SUFFIX = "lonicera";
}
