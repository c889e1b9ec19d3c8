/*
 * Mutable holder that parsePhotos fills with one photo's author name, image URLs, page link and
 * colour.
 */
package bravevex.lonicera.activity.image;

/**
 * 图库中的一张照片
 */
public class Photo {
    public String title;
    public String thumbUrl;
    public String imageUrl;
    public String downloadUrl;
    public String link;
    /**
     * 照片的主色，例如 "#6E633A"
     */
    public String backgroundColor;
}
