package bravevex.lonicera.util;

/**
 * 通用回调
 *
 * @param <T> 回调数据的类型
 */
public interface Callback<T> {

    void accept(T data);
}
