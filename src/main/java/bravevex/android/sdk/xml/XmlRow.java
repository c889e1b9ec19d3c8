package bravevex.android.sdk.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a worksheet. Cells sit at their column index; a column with no cell gives null.
 */
public class XmlRow
{
    private final List<XmlCell> cells = new ArrayList<>();

    void setCell(int column, XmlCell cell)
    {
        while(cells.size() <= column)
        {
            cells.add(null);
        }
        cells.set(column, cell);
    }

    public int getCellCount()
    {
        return cells.size();
    }

    public XmlCell getCell(int column)
    {
        if(column >= cells.size())
        {
            return null;
        }
        return cells.get(column);
    }
}
