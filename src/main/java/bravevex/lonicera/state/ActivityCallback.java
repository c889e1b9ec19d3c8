package bravevex.lonicera.state;

/**
 * Told around a change of the app's data, so that screens can load it again.
 */
public interface ActivityCallback {
    void onBeforeChange();

    void onDataChanged();

    void onAfterChange();
}
