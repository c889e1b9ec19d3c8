package bravevex.android.sdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a {@link KeyValueStore} in the database of the given name and manages its version:
 * a new store gets onCreateStore, a store of a lower version gets onUpgradeStore.
 */
public abstract class KeyValueDbHelper {
    private final SQLiteOpenHelper openHelper;
    private KeyValueStore store;

    public KeyValueDbHelper(Context context, String name, int version) {
        openHelper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + KeyValueStore.TABLE + "(key TEXT PRIMARY KEY, value TEXT)");
                onCreateStore(new KeyValueStore(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onUpgradeStore(new KeyValueStore(db), oldVersion, newVersion);
            }
        };
    }

    public synchronized KeyValueStore getStore() {
        if (store == null) {
            store = new KeyValueStore(openHelper.getWritableDatabase());
        }
        return store;
    }

    public abstract void onCreateStore(KeyValueStore store);

    public abstract void onUpgradeStore(KeyValueStore store, int currentVersion, int newVersion);
}
