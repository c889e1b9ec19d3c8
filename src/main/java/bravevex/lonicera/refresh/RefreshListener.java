/*
 * Callbacks for the three phases of a refresh: started, succeeded and finished.
 */
package bravevex.lonicera.refresh;

/**
 * 刷新监听器
 */
public interface RefreshListener {
    void onRefreshing();

    void onRefresh();

    void onRefreshed();
}
