package bravevex.android.sdk.xml;

/**
 * One cell of a worksheet: its text, and for a cell formatted as a date its time in epoch millis.
 */
public class XmlCell
{
    private final String value;
    private final Long longValue;

    XmlCell(String value, Long longValue)
    {
        this.value = value;
        this.longValue = longValue;
    }

    public String getValue()
    {
        return value;
    }

    public boolean hasLongValue()
    {
        return longValue != null;
    }

    public long getLongValue()
    {
        return longValue;
    }
}
