package bravevex.lonicera;

/**
 * The build's distribution channel, which decides how a membership is paid for.
 */
public class AppConfig {

    public enum Channel {
        CHINA,
        GOOGLE
    }

    public static final Channel channel = Channel.GOOGLE;
}
