package bravevex.lonicera.request.image;

/**
 * 图片
 */
public class Image {
    /**
     * 图片数据，Base64编码
     */
    public String data;

    /**
     * 图片格式
     */
    public String format;
}
