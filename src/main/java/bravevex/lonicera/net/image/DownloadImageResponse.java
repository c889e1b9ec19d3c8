package bravevex.lonicera.net.image;

/**
 * An image as the server sends it.
 */
public class DownloadImageResponse {

    /**
     * The image file's bytes, Base64 encoded.
     */
    public String data;
}
