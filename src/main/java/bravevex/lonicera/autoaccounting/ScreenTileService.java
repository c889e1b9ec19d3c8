/*
 * Quick settings tile that opens ScreenAccountingActivity when tapped and is always shown as
 * active. Adding or removing the tile writes a flag to the preferences and then sends an event on
 * the EventBus. The same event name is used for both add and removal, so the flag written just
 * before it is what tells them apart.
 */
package bravevex.lonicera.autoaccounting;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import bravevex.lonicera.LoniceraApplication;

import bravevex.android.sdk.eventbus.EventBus;

/**
 * 通知中心磁贴，动态添加磁贴后，可点击启动ScreenAccountingActivity
 *
 */

public class ScreenTileService extends TileService {
    /**
     * getQsTile can return null while the tile is not bound, so the update is skipped in that
     * case; the state is set to active unconditionally.
     */
    public final void updateTileState() {
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        updateTileState();
    }

    @Override
    public void onClick() {
        Intent intent = new Intent(this, ScreenAccountingActivity.class);
        // A new-task flag is required because the activity is started from a service context; the
        // call also collapses the quick settings panel.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();

        LoniceraApplication.getInstance().getPreferences().setScreenTileAdded(true);

        // Sent after the preference is written, so anything that reacts to the event reads the
        // updated flag.
        EventBus.getInstance().sendEvent("event_auto_tile_added");

        updateTileState();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();

        LoniceraApplication.getInstance().getPreferences().setScreenTileAdded(false);

        // Same event name as on add; the false flag written above is what marks the removal.
        EventBus.getInstance().sendEvent("event_auto_tile_added");
    }
}
