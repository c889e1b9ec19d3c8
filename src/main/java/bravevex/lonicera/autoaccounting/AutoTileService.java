/*
 * Quick settings tile that shows whether automatic accounting is enabled. Adding or removing the
 * tile stores that fact in the preferences and sends the event the settings screen listens for.
 * While the service exists, it also listens for permission success. Each refresh sets the tile
 * state and then asks AutoAccountingHelper to refresh.
 */
package bravevex.lonicera.autoaccounting;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import bravevex.lonicera.LoniceraApplication;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;

/**
 * 快捷方式 - 自动记账
 *
 */
public class AutoTileService extends TileService implements EventListener {

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        LoniceraApplication.getInstance().getPreferences().setAutoTileAdded(true);
        EventBus.getInstance().sendEvent("event_auto_tile_added");
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        LoniceraApplication.getInstance().getPreferences().setAutoTileAdded(false);
        // Removal sends the same event name as addition, because the settings screen only re-reads
        // the stored flag.
        EventBus.getInstance().sendEvent("event_auto_tile_added");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getInstance().register("event_permission_success", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister("event_permission_success", this);

    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        refreshTile();
    }

    @Override
    public void onClick() {
        // A tap passes false to AutoAccountingHelper.setEnabled, then redraws the tile from the
        // state the helper reports.
        AutoAccountingHelper.setEnabled(this, false);
        refreshTile();
    }

    public final void refreshTile() {
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(AutoAccountingHelper.isEnabled(this) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
        // Runs even when there is no tile to update.
        AutoAccountingHelper.refresh(this);
    }

    @Override
    public void onEvent(Event event) {
        refreshTile();
    }
}
