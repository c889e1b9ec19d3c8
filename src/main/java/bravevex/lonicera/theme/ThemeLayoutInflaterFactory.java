/*
 * Creates each inflated view itself and then swaps selected attribute references for their
 * theme-suffixed variants. onCreateView builds the view with createViewByName. applyThemeAttrs
 * then picks setters by view type, and each setter asks resolveThemedAttr for a themed id.
 * resolveThemedAttr shares ThemeResourceCache with ThemedResources. Under DEFAULT every lookup
 * returns 0, so views are still created here but keep their inflated values.
 */
package bravevex.lonicera.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.andrognito.patternlockview.PatternLockView;

/**
 * 用于为xml中的控件属性设置为对应主题风格的属性值，该Factory配合{@linkplain ThemedResources}共同工作
 * 工作流程
 * <p>
 * 首先，通过LayoutInflaterCompat.setFactory2方法将ThemeLayoutInflaterFactory设置为LayoutInflater的Factory。
 * ThemeLayoutInflaterFactory的onCreateView方法，如果返回非空，则说明其已经创建了控件实例，LayoutInflater会将创建的控件实例作为返回值；否则会使用原来的创建控件逻辑
 * <p>
 * 因此，通过拦截xml布局中的控件创建工作的机会，从AttributeSet中定位到对应的属性，检索该属性。
 * 如果该属性为资源ID，则转换成当前主题风格下的名字相同但主题不同的资源ID，并设置给控件实例。
 * 举例，ImageView上存在background属性，该属性为R.color.colorPrimary，而用户当前设置的主题风格为夜间模式，而该模式下R.color.colorPrimary_night定义了另外颜色，拦截控件的创建的时候，会将用R.color.colorPrimary_night替换R.color.colorPrimary给ImageView设置背景
 */
public class ThemeLayoutInflaterFactory implements LayoutInflater.Factory2 {
    /**
     * Searched in this order, so when both namespaces set an attribute, the android: value wins
     * over the app: one.
     */
    private static final String[] namespaces = new String[]{
            /**
             * 所有系统自带的ResourceId属性应该使用该命名空间
             */
            "http://schemas.android.com/apk/res/android",
            /**
             * 所有自定义控件的属性应该使用该命名空间
             */
            "http://schemas.android.com/apk/res-auto"
    };

    /**
     * Tried in order for tag names without a package. "TextView" resolves at android.widget.,
     * while "View" only resolves at the second prefix.
     */
    private final static String[] widgetPrefixes = {  // 几个常见系统控件包名前缀
            "android.widget.",
            "android.view.",
            "android.webkit.",
            "android.app."
    };

    /**
     * Fixed for this factory's lifetime. ThemeInstaller never replaces an installed factory, so a
     * theme change does not reach inflaters that already have one.
     */
    private final ThemeMode theme;

    public ThemeLayoutInflaterFactory(ThemeMode theme) {
        this.theme = theme;
    }

    private int resolveThemedAttr(Context context, AttributeSet attrs, String name, ThemeMode theme) {
        if (theme == ThemeMode.DEFAULT) {
            return 0;
        }
        int id = 0;
        for (String namespace : namespaces) {
            id = attrs.getAttributeResourceValue(namespace, name, 0);
            if (id != 0) {
                break;
            }
        }

        if (id == 0) {
            return 0;
        }

        // A cached 0 means "no themed variant" and is returned as 0, so the attribute is left
        // alone.
        Integer themedId = ThemeResourceCache.getCachedId(id, theme.getSuffix());
        if (themedId != null) {
            return themedId;
        }

        try {
            String resourceName = context.getResources().getResourceName(id);
            String resourceTypeName = context.getResources().getResourceTypeName(id);
            String resourcePackageName = context.getResources().getResourcePackageName(id);
            // getResourceName gives the fully qualified package:type/entry name, so the suffix
            // lands on the entry name: pkg:color/colorPrimary becomes
            // pkg:color/colorPrimary_night.
            themedId = context.getResources().getIdentifier(resourceName + theme.getSuffix(), resourceTypeName, resourcePackageName);
            ThemeResourceCache.putCachedId(id, theme.getSuffix(), themedId);
            return themedId;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 创建布局文件中的控件实例
     *
     * @param name 控件名称，比如Button、TextView（不含包名），也可能是完整类名
     */
    private View createViewByName(String name, Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (-1 == name.indexOf('.')) {  // 不包含点号肯定不是全包名，而是类名，按照几个常见系统控件包名前缀方式处理
            // A failure at one prefix is swallowed so the next prefix is tried. If none works,
            // null goes back to LayoutInflater, which creates the view itself, and no themed
            // attributes are applied to that view.
            for (String widgetPrefix : widgetPrefixes) {
                try {
                    View view = inflater.createView(name, widgetPrefix, attrs);
                    if (view != null) {
                        return view;
                    }
                } catch (Throwable e) {
                    // ignored
                }
            }
        } else {
            try {
                // A name that contains a dot, such as a custom or library widget class, is created
                // as given with no prefix.
                return inflater.createView(name, null, attrs);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Background is themed for every view. The type checks are independent, so a view gets each
     * group it matches, and TextView subclasses such as Button or EditText also get the text
     * colors.
     */
    private void applyThemeAttrs(View view, Context context, AttributeSet attrs) {
        applyBackground(view, context, attrs, theme);
        if (view instanceof TextView) {
            applyTextColor(view, context, attrs, theme);
            applyTextColorHint(view, context, attrs, theme);
            applyDrawableTint(view, context, attrs, theme);
        }
        if (view instanceof CardView) {
            applyCardBackground(view, context, attrs, theme);
        }
        if (view instanceof ListView) {
            applyDivider(view, context, attrs, theme);
        }
        if (view instanceof ImageView) {
            applySrc(view, context, attrs, theme);
            applyTint(view, context, attrs, theme);
        }
        if (view instanceof PatternLockView) {
            applyCorrectStateColor(view, context, attrs, theme);
            applyNormalStateColor(view, context, attrs, theme);
            applyWrongStateColor(view, context, attrs, theme);
        }
    }

    private void applySrc(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        int id = resolveThemedAttr(context, attrs, "src", theme);
        if (id != 0 && view instanceof ImageView) {
            ((ImageView) view).setImageResource(id);
        }
    }

    /**
     * The resolved color is applied as a single-color filter via setColorFilter.
     */
    private void applyTint(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        int id = resolveThemedAttr(context, attrs, "tint", theme);
        if (id != 0 && view instanceof ImageView) {
            ((ImageView) view).setColorFilter(context.getResources().getColor(id));
        }
    }

    private void applyBackground(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        int id = resolveThemedAttr(context, attrs, "background", theme);
        if (id != 0) {
            view.setBackgroundResource(id);
        }
    }

    private void applyTextColor(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        int id = resolveThemedAttr(context, attrs, "textColor", theme);
        if (id != 0 && view instanceof TextView) {
            ((TextView) view).setTextColor(context.getResources().getColor(id));
        }
    }

    private void applyTextColorHint(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        int id = resolveThemedAttr(context, attrs, "textColorHint", theme);
        if (id != 0 && view instanceof TextView) {
            ((TextView) view).setHintTextColor(context.getResources().getColor(id));
        }
    }

    private void applyDrawableTint(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        // setCompoundDrawableTintList exists only from API 23 (M), so on older devices
        // drawableTint keeps its inflated value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int id = resolveThemedAttr(context, attrs, "drawableTint", theme);
            if (id != 0 && view instanceof TextView) {
                ((TextView) view).setCompoundDrawableTintList(ColorStateList.valueOf(context.getResources().getColor(id)));
            }
        }
    }

    private void applyCardBackground(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        int id = resolveThemedAttr(context, attrs, "cardBackgroundColor", theme);
        if (id != 0 && view instanceof CardView) {
            ((CardView) view).setCardBackgroundColor(context.getResources().getColor(id));
        }
    }

    private void applyCorrectStateColor(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        int id = resolveThemedAttr(context, attrs, "correctStateColor", theme);
        if (id != 0 && view instanceof PatternLockView) {
            ((PatternLockView) view).setCorrectStateColor(context.getResources().getColor(id));
        }
    }

    private void applyNormalStateColor(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        int id = resolveThemedAttr(context, attrs, "normalStateColor", theme);
        if (id != 0 && view instanceof PatternLockView) {
            ((PatternLockView) view).setNormalStateColor(context.getResources().getColor(id));
        }
    }

    private void applyWrongStateColor(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        int id = resolveThemedAttr(context, attrs, "wrongStateColor", theme);
        if (id != 0 && view instanceof PatternLockView) {
            ((PatternLockView) view).setWrongStateColor(context.getResources().getColor(id));
        }
    }

    private void applyDivider(View view, Context context, AttributeSet attrs, ThemeMode theme) {
        int id = resolveThemedAttr(context, attrs, "divider", theme);
        if (id != 0 && view instanceof ListView) {
            ListView listView = (ListView) view;
            // setDivider resets the divider height to the new drawable's intrinsic height. The
            // height from XML is therefore saved first and restored afterwards.
            int dividerHeight = listView.getDividerHeight();
            listView.setDivider(context.getResources().getDrawable(id));
            listView.setDividerHeight(dividerHeight);
        }
    }

    /**
     * The parent is not used; the view is built from its name and attributes alone.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        final View view = createViewByName(name, context, attrs);
        if (view != null) {
            applyThemeAttrs(view, context, attrs);
        }
        return view;
    }

    /**
     * The Factory entry point, which routes to the four-argument form with a null parent.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }

}
