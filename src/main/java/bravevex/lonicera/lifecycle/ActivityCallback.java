package bravevex.lonicera.lifecycle;

/**
 * Told when a screen of the app comes to the front, leaves it, or is asked to refresh.
 */
public interface ActivityCallback {
    void onPageStart();

    void onPageStop();

    void onPageRefresh();
}
