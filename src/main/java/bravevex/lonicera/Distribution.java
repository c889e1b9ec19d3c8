/*
 * Decided once when this class is first loaded, which requires LoniceraApplication.onCreate to
 * have already set the instance; "google" matches in any letter case, and every other value gives
 * OTHER.
 */
package bravevex.lonicera;

import bravevex.lonicera.util.KeyboardUtils;

/**
 * 应用的发布渠道，取自 manifest 的 meta-data "CHANNEL"
 */
public class Distribution {

    public enum Type {
        GOOGLE, OTHER
    }

    public static final Type current = "google".equalsIgnoreCase(KeyboardUtils.getChannel(LoniceraApplication.getInstance()))
            ? Type.GOOGLE : Type.OTHER;
}
