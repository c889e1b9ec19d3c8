/*
 * Opens an .xlsx zip and, in the constructor, reads its shared strings, then its styles, then the
 * relationship targets and the sheet list from xl/workbook.xml. Styles become a list of flags
 * telling which style index shows a date, and workbookPr sets the 1900 or 1904 date system.
 * XmlSheet reads rows lazily through openEntry and turns raw cell text into cells through
 * createCell, so the zip must stay open until every needed sheet has been read and close has been
 * called. A failure during construction closes the zip before the exception propagates.
 */
package bravevex.android.sdk.xml;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParserException;

/**
 * An Office Open XML spreadsheet (.xlsx): its sheets, shared strings and date formats.
 */
public class XmlWorkbook implements Closeable
{
    /**
     * Namespace of the id attribute on sheet elements, which names a relationship in
     * workbook.xml.rels.
     */
    private static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /** Excel's built-in number formats that show a date. */
    private static final int[] BUILTIN_DATE_FORMATS = {14, 15, 16, 17, 22, 27, 30, 36, 50, 57};

    private final ZipFile zipFile;
    private final SharedStrings sharedStrings;
    private final List<XmlSheet> sheets = new ArrayList<>();
    /** Style index to whether the style shows a date. */
    private final List<Boolean> dateStyles = new ArrayList<>();
    /**
     * Set by readSheets from workbookPr and used in createCell to pick the day offset.
     */
    private boolean date1904;

    public XmlWorkbook(File file) throws IOException, XmlPullParserException
    {
        zipFile = new ZipFile(file);
        try
        {
            sharedStrings = SharedStrings.open(openEntry("xl/sharedStrings.xml"));
            readStyles();
            readSheets(readRelationships());
        }
        catch(Throwable t)
        {
            // The zip is closed on any failure so it is not left open; an error while closing is
            // dropped so the original exception is the one thrown.
            try
            {
                zipFile.close();
            }
            catch(IOException ignored)
            {
            }
            throw t;
        }
    }

    InputStream openEntry(String name) throws IOException
    {
        ZipEntry entry = zipFile.getEntry(name);
        // A missing entry gives null; every caller here treats that as absent content.
        return entry == null ? null : zipFile.getInputStream(entry);
    }

    public List<XmlSheet> getSheets()
    {
        // Returns the internal list itself, not a copy.
        return sheets;
    }

    private Map<String, String> readRelationships() throws IOException
    {
        Map<String, String> targets = new HashMap<>();
        InputStream content = openEntry("xl/_rels/workbook.xml.rels");
        if(content == null)
        {
            return targets;
        }
        XmlReader reader = new XmlReader(content);
        try
        {
            while(reader.hasElement("Relationship"))
            {
                String target = reader.getAttribute("Target");
                if(target != null)
                {
                    // Targets are relative to xl/ unless they start with "/":
                    // "worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.xml", and
                    // "/xl/worksheets/sheet2.xml" becomes "xl/worksheets/sheet2.xml".
                    target = target.startsWith("/") ? target.substring(1) : "xl/" + target;
                    targets.put(reader.getAttribute("Id"), target);
                }
            }
        }
        finally
        {
            reader.close();
        }
        return targets;
    }

    private void readSheets(Map<String, String> targets) throws IOException
    {
        InputStream content = openEntry("xl/workbook.xml");
        if(content == null)
        {
            throw new IOException("not a spreadsheet: xl/workbook.xml is missing");
        }
        final XmlReader reader = new XmlReader(content);
        try
        {
            while(reader.advanceUntil(new XmlReader.ElementMatcher()
            {
                public boolean matches(XmlReader input)
                {
                    return input.isStartElement("sheet") || input.isStartElement("workbookPr");
                }
            }))
            {
                if("workbookPr".equals(reader.getName()))
                {
                    String value = reader.getAttribute("date1904");
                    // Only "1" or "true" switch on the 1904 system; any other value or a missing
                    // attribute leaves it off.
                    date1904 = "1".equals(value) || "true".equals(value);
                    continue;
                }
                // Without a known relationship the path is guessed from position: the third sheet
                // found maps to "xl/worksheets/sheet3.xml".
                String target = targets.get(reader.getAttributeNs(REL_NS, "id"));
                if(target == null)
                {
                    target = "xl/worksheets/sheet" + (sheets.size() + 1) + ".xml";
                }
                sheets.add(new XmlSheet(this, reader.getAttribute("name"), target));
            }
        }
        finally
        {
            reader.close();
        }
    }

    private void readStyles() throws IOException
    {
        InputStream content = openEntry("xl/styles.xml");
        if(content == null)
        {
            return;
        }
        // Built-in date formats are seeded first, and custom numFmt entries whose codes show a
        // date are added to them.
        final Set<Integer> dateFormats = new HashSet<>();
        for(int id : BUILTIN_DATE_FORMATS)
        {
            dateFormats.add(id);
        }
        final XmlReader reader = new XmlReader(content);
        try
        {
            while(reader.advanceUntil(new XmlReader.ElementMatcher()
            {
                public boolean matches(XmlReader input)
                {
                    return input.isStartElement("numFmt") || input.isStartElement("cellXfs");
                }
            }))
            {
                // Each xf is checked against the formats collected so far; the styles schema
                // places numFmts before cellXfs.
                if("numFmt".equals(reader.getName()))
                {
                    Integer id = reader.getIntAttribute("numFmtId");
                    if(id != null && isDateFormat(reader.getAttributeOrDefault("formatCode", "")))
                    {
                        dateFormats.add(id);
                    }
                    continue;
                }
                reader.forEachElement("xf", "cellXfs", new XmlReader.ElementHandler<XmlReader>()
                {
                    public void onElement(XmlReader input)
                    {
                        Integer id = input.getIntAttribute("numFmtId");
                        // List position equals the style index a cell's s attribute refers to; an
                        // xf without numFmtId is treated as not a date.
                        dateStyles.add(id != null && dateFormats.contains(id));
                    }
                });
            }
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * A format shows a date when, outside quoted text and [..] sections, it has a day or year part.
     */
    static boolean isDateFormat(String formatCode)
    {
        // "yyyy-mm-dd" is a date; "[Red]0.00" and "\"days\" 0" are not, because bracketed and
        // quoted text is skipped; "mm:ss" is not, since m alone does not count; in "0\d" the
        // backslash escapes the d.
        boolean quoted = false;
        boolean bracket = false;
        for(int i = 0; i < formatCode.length(); i++)
        {
            char c = formatCode.charAt(i);
            if(c == '"')
            {
                quoted = !quoted;
            }
            else if(!quoted && c == '[')
            {
                bracket = true;
            }
            else if(!quoted && c == ']')
            {
                bracket = false;
            }
            else if(!quoted && !bracket && c == '\\')
            {
                i++;
            }
            else if(!quoted && !bracket && "dDyY".indexOf(c) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    XmlCell createCell(String type, Integer style, String text) throws IOException, XmlPullParserException
    {
        if("s".equals(type))
        {
            // The text is an index into the shared strings: "3" gives the fourth entry. Text that
            // is not a number throws NumberFormatException.
            return new XmlCell(sharedStrings.getString(Integer.parseInt(text.trim())), null);
        }
        if("b".equals(type))
        {
            // "1" gives TRUE; any other text, including "0" or empty, gives FALSE.
            return new XmlCell("1".equals(text.trim()) ? "TRUE" : "FALSE", null);
        }
        // A date value is made only for a numeric cell whose style index is inside the list, whose
        // style shows a date, and whose text is not blank.
        if("n".equals(type) && style != null && style < dateStyles.size() && dateStyles.get(style)
                && !text.trim().isEmpty())
        {
            try
            {
                double serial = Double.parseDouble(text.trim());
                // Serial day numbers count from 1899-12-30 (or 1904-01-01); 25569 is 1970-01-01.
                double days = serial - (date1904 ? 24107 : 25569);
                // The serial is treated as UTC: 25570.5 in the 1900 system gives 1.5 days, so
                // 129600000 ms. The original text is kept alongside.
                return new XmlCell(text, Math.round(days * 86400000d));
            }
            catch(NumberFormatException ex)
            {
                // Text that does not parse as a number keeps its text and gets no time.
                return new XmlCell(text, null);
            }
        }
        // Every other type, and plain numbers, keep the text exactly as read.
        return new XmlCell(text, null);
    }

    @Override
    public void close() throws IOException
    {
        zipFile.close();
    }
}
