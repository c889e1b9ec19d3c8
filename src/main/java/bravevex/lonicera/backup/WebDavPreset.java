/*
 * Lists WebDAV servers offered as presets, each pairing a localized name resource with a fixed
 * server address.
 */
package bravevex.lonicera.backup;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 常用的 WebDAV 服务地址
 */
public enum WebDavPreset {
    JIANGUOYUN(R.string.backup_webdav_preset_jianguoyun, "https://dav.jianguoyun.com/dav/"),
    KOOFR(R.string.backup_webdav_preset_koofr, "https://app.koofr.net/dav/Koofr"),
    YANDEX(R.string.backup_webdav_preset_yandex, "https://webdav.yandex.com");

    private final int nameRes;
    private final String server;

    WebDavPreset(int nameRes, String server) {
        this.nameRes = nameRes;
        this.server = server;
    }

    public String getName(Context context) {
        return context.getString(nameRes);
    }

    /**
     * The context is not used, so every locale gets the same address.
     */
    public String getServer(Context context) {
        return server;
    }
}
