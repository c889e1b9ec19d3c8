/*
 * Reads a csv, xls (through jxl) or xml spreadsheet into a list of RecordParser pages, one per
 * sheet. Every reader fills a page the same way: addCell for each cell of a row, then advance to
 * end that row. A csv file is first rewritten into a temporary UTF-8 file by normalizeCsv, read
 * from there and then deleted. Date cells from xls and long-valued xml cells become Long values,
 * and other cells are kept as text.
 */
package bravevex.lonicera.importer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Cell;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.xmlpull.v1.XmlPullParserException;

import bravevex.android.sdk.csv.CsvReader;
import bravevex.android.sdk.xml.XmlCell;
import bravevex.android.sdk.xml.XmlRow;
import bravevex.android.sdk.xml.XmlSheet;
import bravevex.android.sdk.xml.XmlWorkbook;
import bravevex.lonicera.utils.CharsetUtils;

/**
 * 把xml和excel中的各表格合并起来，读到内存
 */
public class SheetImporter {


    /**
     * 从xml文件里读数据
     */
    public static List<RecordParser> readXmlFile(File file) throws IOException, XmlPullParserException {
        // The workbook is opened before the try block and closed in finally, even if converting a
        // sheet throws.
        XmlWorkbook spreadsheet = new XmlWorkbook(file);
        List<RecordParser> pages = new ArrayList<RecordParser>();
        try {
        List<XmlSheet> sheets = spreadsheet.getSheets();
        // A null sheet list gives an empty result rather than an error.
        if (sheets != null) {
            for (XmlSheet m_sheet : sheets) {
                RecordParser sheet = xmlSheetToPage(m_sheet);
                pages.add(sheet);
            }
        }

        } finally {
            spreadsheet.close();
        }
        return pages;
    }


    /**
     * 把要导入的文件读成表格页列表
     * 主要支持csv、xls和xml文件
     *
     * @param excelFile 要导入的文件
     */
    public static List<RecordParser> parseSource(ExcelFileFinder.ExcelFile excelFile) throws IOException, BiffException, XmlPullParserException {
        // Any file that is neither csv nor xls is read as xml. A csv file always yields a list
        // with exactly one page.
        File file = new File(excelFile.path);

        if (excelFile.isCsv()) {
            List<RecordParser> pages = new ArrayList<>();
            RecordParser sheet = readCsv(file);
            pages.add(sheet);
            return pages;
        } else if (excelFile.isXls()) {
            return readWorkbook(file);
        } else {
            return readXmlFile(file);
        }
    }

    /**
     * Reads every cell row by row, calling advance after each row, so the page always has
     * sheet.getRows() rows of sheet.getColumns() cells each.
     */
    public static RecordParser sheetToPage(Sheet sheet) {
        RecordParser page = new RecordParser(sheet.getName());

        for (int rowIndex = 0; rowIndex < sheet.getRows(); rowIndex++) {
            for (int colIndex = 0; colIndex < sheet.getColumns(); colIndex++) {
                // A missing cell is stored as an empty string so the column positions stay
                // aligned.
                Cell cell = sheet.getCell(colIndex, rowIndex);
                Object value = null;
                if (cell == null) {
                    value = "";
                } else {
                    if (cell instanceof DateCell) {
                        DateCell dateCell = (DateCell) cell;
                        // A date cell that is not time-only is stored as a Long of epoch
                        // milliseconds. A time-only cell keeps its displayed text.
                        if (!dateCell.isTime()) {
                            Date date = dateCell.getDate();
                            value = date.getTime();
                        } else {
                            value = cell.getContents();
                        }
                    } else {
                        value = cell.getContents();
                    }
                }
                page.addCell(value);
            }
            page.advance();
        }

        return page;
    }

    /**
     * Unlike sheetToPage, each row uses its own getCellCount, so rows on an xml page can have
     * different lengths. A null row list gives an empty page that keeps the sheet's name.
     */
    public static RecordParser xmlSheetToPage(XmlSheet m_sheet) throws IOException, XmlPullParserException {
        RecordParser sheet = new RecordParser(m_sheet.getName());
        List<XmlRow> rows = m_sheet.getRows();
        if (rows != null) {
            for (XmlRow m_row : rows) {
                for (int colIndex = 0; colIndex < m_row.getCellCount(); colIndex++) {
                    XmlCell m_cell = m_row.getCell(colIndex);
                    Object value = null;
                    if (m_cell == null) {
                        value = "";
                    } else {
                        if (m_cell.hasLongValue()) {
                            value = m_cell.getLongValue();
                        } else {
                            value = m_cell.getValue();
                        }
                    }
                    sheet.addCell(value);
                }
                sheet.advance();
            }
        }
        return sheet;
    }


    /**
     * 从xls文件里读数据
     */
    public static List<RecordParser> readWorkbook(File file) throws IOException, BiffException {
        // Throws BiffException if the file is not a readable xls workbook. The workbook is closed
        // in finally once all its sheets are converted.
        Workbook workBook = Workbook.getWorkbook(file);

        List<RecordParser> pages = new ArrayList<>();

        try {
        Sheet sheets[] = workBook.getSheets();
        if (sheets != null) {
            for (Sheet sheet : sheets) {
                RecordParser sheetRecords = sheetToPage(sheet);
                pages.add(sheetRecords);
            }
        }
        } finally {
            workBook.close();
        }
        return pages;
    }


    /**
     * 从csv文件里读数据
     */
    public static RecordParser readCsv(File file) throws IOException {
        // The page is named after the file. Each record adds as many cells as it has columns, so
        // rows can differ in length.
        RecordParser records = new RecordParser(file.getName());
        CsvReader reader = null;
        File fileNormalized = null;
        try {
            fileNormalized = normalizeCsv(file);
            reader = new CsvReader(fileNormalized.getAbsolutePath(),
                    ',',
                    Charset.forName(CharsetUtils.detect(fileNormalized, 100, "utf-8")));
            while (reader.readRecord()) {
                for (int i = 0; i < reader.getColumnCount(); i++) {
                    records.addCell(reader.get(i));
                }
                records.advance();
            }

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The temporary file is deleted whether reading succeeded or threw.
            if (fileNormalized != null) {
                fileNormalized.delete();
            }
        }

        return records;
    }

    /**
     * 把文件转为utf-8编码的临时文件：连续的换行合并为一个\n，
     * 紧跟在逗号前的换行若不在引号内则去掉
     */
    private static File normalizeCsv(File file) throws IOException {
        // Adjacent CR/LF characters collapse into one pending '\n', which is written only when a
        // non-comma character follows. For example, "a\r\n\r\nb" becomes "a\nb". Before a comma,
        // the pending newline is dropped when outside quotes: "a\n,b" becomes "a,b". Inside quotes
        // it is kept: "\"x\n,y" stays unchanged. Each '"' flips lineJoined, so an escaped ""
        // leaves the state unchanged. Newlines at the very end of the file are dropped.
        InputStreamReader inputStreamReader = null;
        OutputStreamWriter outputStreamWriter = null;
        File fileTemp = null;
        boolean done = false;
        try {
            String charsetStr = CharsetUtils.detect(file, 1024, "utf-8");
            // The temporary file goes in the default temp directory with the source name as
            // prefix. File.createTempFile throws IllegalArgumentException for a prefix shorter
            // than three characters.
            fileTemp = File.createTempFile(file.getName(), null);
            Reader reader = inputStreamReader = new InputStreamReader(new FileInputStream(file), Charset.forName(charsetStr));
            Writer writer = outputStreamWriter = new OutputStreamWriter(new FileOutputStream(fileTemp), "utf-8");
            int pending = -1;
            boolean needReplaceLine = false;
            boolean lineJoined = false;
            int c = -1;
            while ((c = reader.read()) != -1) {
                if (c == ',') {
                    if (needReplaceLine && lineJoined) {
                        writer.write(pending);
                    }
                    writer.write(c);
                    needReplaceLine = false;
                    continue;
                } else if (c == '\n' || c == '\r') {
                    if (!needReplaceLine) {
                        needReplaceLine = true;
                        pending = '\n';
                    }
                    continue;
                } else {
                    if (needReplaceLine) {
                        writer.write(pending);
                        needReplaceLine = false;
                    }
                    writer.write(c);
                    if (c == '"') {
                        lineJoined = !lineJoined;
                    }
                }
            }
            writer.flush();
            // done is set only after a full flush, so if anything before it throws, finally
            // deletes the partial file and the caller gets the exception instead.
            done = true;
            return fileTemp;
        } finally {
            // The reader and writer are closed separately. Close errors are printed, not thrown.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!done && fileTemp != null) {
                fileTemp.delete();
            }
        }
    }

}
