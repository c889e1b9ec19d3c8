/*
 * Lists three sheet visibility states: visible, hidden, very hidden.
 */
package bravevex.android.sdk.xml;

public enum SheetVisibility 
{
    VISIBLE , HIDDEN,VERY_HIDDEN;
}
