/*
 * Caches Typeface objects by asset path in a static map: the first request loads the font from the
 * assets and later requests return that same instance for the rest of the process, whatever
 * Context they pass.
 */
package bravevex.lonicera.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**  
 * 字体管理类，防止字体重复加载
 * 
 */
public class TypefaceManager {

    private static final Map<String, Typeface> map = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context context, String assetName) {
        Typeface typeface = map.get(assetName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(),
                    assetName);
            map.put(assetName, typeface);
        }

        return typeface;
    }

}
