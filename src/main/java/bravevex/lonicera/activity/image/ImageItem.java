/*
 * Holds one album image's Uri, path, modification time, name and MIME type. Equality and the hash
 * code use only the Uri string, so an item restored from saved state matches the one built from
 * the album list.
 */
package bravevex.lonicera.activity.image;

import android.net.Uri;

import java.io.Serializable;

/**
 * 相册中的一张图片。可序列化以便保存选择状态，Uri 以字符串保存；
 * 同一 Uri 的两个对象相等，恢复后的选择仍能在图片列表中找到。
 */
public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uri;
    private final String path;
    private final int lastModified;
    private final String name;
    private final String mimeType;

    public ImageItem(Uri uri, String path, int lastModified, String name, String mimeType) {
        // Kept as a String because Uri is not Serializable; a null uri throws here.
        this.uri = uri.toString();
        this.path = path;
        this.lastModified = lastModified;
        this.name = name;
        this.mimeType = mimeType;
    }

    public Uri getUri() {
        // A new Uri is parsed on each call.
        return Uri.parse(uri);
    }

    @Override
    public boolean equals(Object o) {
        // Items with the same Uri string are equal even when path, time or name differ.
        return o instanceof ImageItem && uri.equals(((ImageItem) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
