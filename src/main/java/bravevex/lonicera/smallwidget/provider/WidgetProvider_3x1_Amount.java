/*
 * Extends WidgetProvider without members, so it behaves exactly as its parent.
 */
package bravevex.lonicera.smallwidget.provider;

import bravevex.lonicera.smallwidget.WidgetProvider;

public class WidgetProvider_3x1_Amount extends WidgetProvider {
}
