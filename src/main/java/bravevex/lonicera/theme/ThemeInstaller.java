/*
 * Attaches a ThemeLayoutInflaterFactory for a given ThemeMode to a LayoutInflater, so that views
 * inflated afterwards get themed resources. The Context overload only finds the inflater first and
 * then makes the same check.
 */
package bravevex.lonicera.theme;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.core.view.LayoutInflaterCompat;

public class ThemeInstaller {
    /**
     * 安装到Context对应的LayoutInflater（仅当其尚未设置Factory时）
     *
     * @param context Context
     * @param theme   风格
     */
    public static void install(Context context, ThemeMode theme) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // LayoutInflater throws IllegalStateException if a factory is set twice. An inflater that
        // already has a factory therefore keeps it and stays unthemed.
        if (layoutInflater.getFactory() == null) {
            LayoutInflaterCompat.setFactory2(layoutInflater, new ThemeLayoutInflaterFactory(theme));
        }
    }

    /**
     * 安装到指定的LayoutInflater（仅当其尚未设置Factory时）
     *
     * @param layoutInflater LayoutInflater
     * @param theme          风格
     */
    public static void install(LayoutInflater layoutInflater, ThemeMode theme) {
        if (layoutInflater.getFactory() == null) {
            LayoutInflaterCompat.setFactory2(layoutInflater, new ThemeLayoutInflaterFactory(theme));
        }
    }

}
