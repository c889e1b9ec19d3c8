package bravevex.lonicera;

/**
 * 渠道
 */
public interface AppChannel {

    /**
     * 百度市场
     */
    String BAIDU = "Baidu Market";

}
