/*
 * Checks the two quick-settings tile services under Robolectric: each service is set up, told to
 * start listening so it fills in its tile, then clicked as the system would. The add tile must
 * show its label and start the calculator with a follow-up step flagged. The auto tile must mirror
 * the auto-accounting preference and then turn it off.
 */
package bravevex.lonicera.autoaccounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.service.quicksettings.Tile;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Quick-settings tiles, bound and tapped as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class TileTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void setUp() {
        // Runs before each test so the services find the app's preferences ready.
        AppInitializer.initialize(app);
    }

    @Test
    public void addTileOpensTheCalculator() {
        AddTileService tile = Robolectric.setupService(AddTileService.class);
        tile.onStartListening();
        assertEquals(app.getString(R.string.add_tile_label), tile.getQsTile().getLabel().toString());
        tile.onClick();
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), opened.getComponent().getClassName());
        // The extra defaults to false here, so true proves that the tile set it.
        assertEquals(true, opened.getBooleanExtra("hasNextStep", false));
    }

    @Test
    public void autoTileSwitchesAutoAccountingOff() {
        // Set before the service binds, so the active state checked next comes from this
        // preference.
        app.getPreferences().setAutoAccountingEnabled(true);
        AutoTileService tile = Robolectric.setupService(AutoTileService.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertFalse(app.getPreferences().isAutoAccountingEnabled());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
