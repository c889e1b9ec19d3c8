package bravevex.lonicera;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The application under Robolectric (robolectric.properties). Robolectric gives every test a new
 * Application, but static fields live on between the tests run in one class loader, and the app's
 * singletons would keep the previous test's context and databases: they are cleared first.
 */
public class TestLoniceraApplication extends LoniceraApplication {
    private static final String[] SINGLETON_HOLDERS = {
            "bravevex.lonicera.settings.AppSettings",
            "bravevex.lonicera.settings.SettingsDbHelper",
            "bravevex.android.sdk.eventbus.EventBus",
            "bravevex.lonicera.model.CurrencyRepository",
            "bravevex.lonicera.model.AccountIcons",
            "bravevex.lonicera.settings.UserSessionFactory",
            "androidx.core.content.FileProvider",
            "bravevex.lonicera.prefs.PrefsHelper",
            "bravevex.lonicera.data.prefs.YouBohePrefs",
    };
    /** Singletons whose other static fields must stay: only the instance is cleared. */
    private static final String[] INSTANCE_HOLDERS = {
            "bravevex.lonicera.data.prefs.PersonalizedPrefs",
    };

    @Override
    public void onCreate() {
        try {
            for (String name : INSTANCE_HOLDERS) {
                Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            for (String name : SINGLETON_HOLDERS) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive()) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (java.util.Map.class.isAssignableFrom(field.getType())) {
                        if (field.get(null) != null) {
                            ((java.util.Map<?, ?>) field.get(null)).clear();
                        }
                    } else if (!Modifier.isFinal(modifiers)) {
                        field.set(null, null);
                    }
                }
            }
            // FileProvider keeps the roots that it read, which name the previous test's folders.
            Field roots = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
