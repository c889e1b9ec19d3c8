/*
 * Reads one worksheet's rows from the workbook's zip each time getRows is called; nothing is
 * cached. Rows are found inside sheetData and cells inside each row, and each cell's column, type,
 * style and text go to XmlWorkbook.createCell, which resolves shared strings, booleans and dates.
 * The onElement handlers here declare no checked exceptions, so IO and parser failures are wrapped
 * in IllegalStateException inside them and unwrapped again around the walk.
 */
package bravevex.android.sdk.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * One worksheet of an XmlWorkbook; its rows are read from the workbook when asked for.
 */
public class XmlSheet
{
    private final XmlWorkbook workbook;
    private final String name;
    private final String entryName;

    XmlSheet(XmlWorkbook workbook, String name, String entryName)
    {
        this.workbook = workbook;
        this.name = name;
        this.entryName = entryName;
    }

    public String getName()
    {
        return name;
    }

    public List<XmlRow> getRows() throws IOException, XmlPullParserException
    {
        final List<XmlRow> rows = new ArrayList<>();
        InputStream content = workbook.openEntry(entryName);
        // A sheet whose entry is absent from the zip reads as an empty list.
        if(content == null)
        {
            return rows;
        }
        final XmlReader reader = new XmlReader(content);
        try
        {
            reader.forEachElement("row", "sheetData", new XmlReader.ElementHandler<XmlReader>()
            {
                public void onElement(XmlReader rowReader)
                {
                    final XmlRow row = new XmlRow();
                    // Rows are kept in document order and the row number in the file is not used,
                    // so a gap between rows 2 and 5 leaves no empty rows. A row element with no
                    // cells still gives an empty XmlRow.
                    rows.add(row);
                    reader.forEachElement("c", "row", new XmlReader.ElementHandler<XmlReader>()
                    {
                        public void onElement(XmlReader cellReader)
                        {
                            // A cell without an r attribute goes to the current cell count, just
                            // after the highest column set so far.
                            int column = columnIndex(cellReader.getAttribute("r"), row.getCellCount());
                            // A cell with no t attribute is read as a number.
                            String type = cellReader.getAttributeOrDefault("t", "n");
                            Integer style = cellReader.getIntAttribute("s");
                            try
                            {
                                // Formula text is skipped, so the cell gives its cached value.
                                String text = cellReader.readTextUntil("c", "f");
                                row.setCell(column, workbook.createCell(type, style, text));
                            }
                            catch(IOException | XmlPullParserException ex)
                            {
                                throw new IllegalStateException(ex);
                            }
                        }
                    });
                }
            });
        }
        catch(IllegalStateException ex)
        {
            // Restores the original checked exception; an IllegalStateException with any other
            // cause is rethrown as is.
            if(ex.getCause() instanceof IOException)
            {
                throw (IOException) ex.getCause();
            }
            if(ex.getCause() instanceof XmlPullParserException)
            {
                throw (XmlPullParserException) ex.getCause();
            }
            throw ex;
        }
        finally
        {
            reader.close();
        }
        return rows;
    }

    /**
     * Column index of a cell reference such as "C7" (2); without a reference, the next column.
     */
    static int columnIndex(String reference, int next)
    {
        // Letters are read as base 26 with A=1, then one is subtracted: "AB3" gives A=1, then
        // 1*26+2=28, so 27. Lowercase letters count the same; a reference not starting with a
        // letter falls back to next.
        if(reference == null)
        {
            return next;
        }
        int column = 0;
        int i = 0;
        while(i < reference.length() && Character.isLetter(reference.charAt(i)))
        {
            column = column * 26 + (Character.toUpperCase(reference.charAt(i)) - 'A' + 1);
            i++;
        }
        return i == 0 ? next : column - 1;
    }
}
