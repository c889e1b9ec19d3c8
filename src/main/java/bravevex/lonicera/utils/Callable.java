/*
 * Single-argument callback that takes a value and returns nothing.
 */
package bravevex.lonicera.utils;

public interface Callable<T> {
    void call(T param);
}
