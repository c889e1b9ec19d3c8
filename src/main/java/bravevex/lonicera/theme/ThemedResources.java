/*
 * A Resources subclass that redirects color, color-state-list and drawable lookups to the
 * theme-suffixed resource of the same name, falling back to the requested id. The skin is read
 * from AppSettings once, in the constructor. Lookups that are not overridden, such as strings or
 * dimensions, use the original id.
 */
package bravevex.lonicera.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import bravevex.lonicera.settings.AppSettings;

/**
 * 具备皮肤切换能力的Resources
 * 使用当前皮肤风格对应的主题资源
 */
public class ThemedResources extends Resources {
    /**
     * Fixed at construction, so a skin change only affects instances created afterwards.
     */
    private final ThemeMode skin;

    /**
     * 使用当前主题风格对应的主题资源创建ThemedResources
     */
    public ThemedResources(Context context, Resources resources) {
        // Shares the base Resources' assets, display metrics and configuration, so resolution
        // behaves as it does for the wrapped object.
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        skin = AppSettings.getInstance(context).getSkinStyle(resources.getConfiguration());
    }

    /**
     * @param id 原始资源ID
     * @return 当前主题风格下的资源ID
     */
    private int getThemedId(int id) {
        // Under NIGHT, a colorPrimary id becomes the colorPrimary_night id when that resource is
        // defined. A cached or freshly found 0 means there is no variant, and the original id is
        // used. An id with no name throws NotFoundException; that case also returns the original
        // id, so the super call reports the error as it normally would.
        if (skin == ThemeMode.DEFAULT) {
            return id;
        }
        Integer themedId = ThemeResourceCache.getCachedId(id, skin.getSuffix());
        if (themedId != null) {
            return themedId == 0 ? id : themedId;
        }

        try {
            String resourceName = getResourceName(id);
            String resourceTypeName = getResourceTypeName(id);
            String resourcePackageName = getResourcePackageName(id);
            themedId = getIdentifier(resourceName + skin.getSuffix(), resourceTypeName, resourcePackageName);
            ThemeResourceCache.putCachedId(id, skin.getSuffix(), themedId);
            return themedId == 0 ? id : themedId;
        } catch (NotFoundException e) {
            return id;
        }
    }

    @Override
    public int getColor(int id) {
        return super.getColor(getThemedId(id));
    }

    @Override
    public int getColor(int id, Theme theme) {
        return super.getColor(getThemedId(id), theme);
    }

    @Override
    public ColorStateList getColorStateList(int id) {
        return super.getColorStateList(getThemedId(id));
    }

    @Override
    public ColorStateList getColorStateList(int id, Theme theme) {
        return super.getColorStateList(getThemedId(id), theme);
    }

    @Override
    public Drawable getDrawable(int id) {
        return super.getDrawable(getThemedId(id));
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) {
        return super.getDrawable(getThemedId(id), theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density) {
        return super.getDrawableForDensity(getThemedId(id), density);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        return super.getDrawableForDensity(getThemedId(id), density, theme);
    }

}
