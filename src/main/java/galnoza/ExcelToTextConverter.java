package galnoza;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * Excel to text file converter.
 *
 */
public final class ExcelToTextConverter {

  /**
   * Convert excel file to text file.
   * 
   * @param excelFile
   *        file to be transformed to text file
   * @param etlTool
   *        reference to an etlTool object
   * @return a new text file
   */
  public static File convertExcelToText(final File excelFile, final EtlTool etlTool) {
    Workbook workbook = null;
    Sheet sheet = null;
    PrintWriter out = null;
    File outdata = null;
    try {
      // Workbook of spread sheet ;
      workbook = Workbook.getWorkbook(excelFile);
      // Only the first sheet is converted.
      sheet = workbook.getSheet(0);
      int maxColNbr = sheet.getColumns();
      int maxRowNbr = sheet.getRows();
      // An empty sheet writes no file and leaves outdata null.
      if (maxColNbr > 0 && maxRowNbr > 0) {
        try {
          // "data.xls" (or "data.XLS") becomes "data.txt" in the same folder.
          outdata = new File(excelFile.getParentFile(), excelFile.getName().replaceAll("(?i)\\.xls", ".txt"));
          // The text file is written afresh, so converting the same file again does not repeat its rows.
          FileWriter fw = new FileWriter(outdata, false);
          BufferedWriter bw = new BufferedWriter(fw);
          out = new PrintWriter(bw);
          for (int rowIdx = 0; rowIdx < maxRowNbr; rowIdx++) {
            for (int colIdx = 0; colIdx < maxColNbr; colIdx++) {
              if (sheet.getCell(colIdx, rowIdx).getType() == CellType.DATE) {
                // Only the first date cell's pattern is kept, and only when no date format was set
                // before.
                if (etlTool.dateFormat == null || "".equals(etlTool.dateFormat)) {
                  String dateFormat = ((SimpleDateFormat) ((DateCell) sheet.getCell(colIdx, rowIdx)).getDateFormat())
                      .toPattern();
                  etlTool.dateFormat = dateFormat;
                }
              }
              // Each cell is followed by ";", so a row a, b, c is written as "a;b;c;".
              out.print(sheet.getCell(colIdx, rowIdx).getContents() + ";");
            }
            out.println("");
          }
          // PrintWriter keeps its write errors (a full disk) to itself.
          if (out.checkError()) {
            throw new IOException("Error when writing " + outdata);
          }
        } catch(IOException ioEx) {
          EtlRun.log(2, "Error when transforming Excel file to text file");
          // A text file written partway is removed, and null returned.
          if (out != null) {
            out.close();
            outdata.delete();
          }
          outdata = null;
        } finally {
          if (out != null) {
            out.close();
          }
        }
      }
      if (workbook != null) {
        workbook.close();
      }
    } catch (BiffException excEx) {
      EtlRun.log(0, excEx.getMessage());
    } catch (IOException excEx) {
      EtlRun.log(0, excEx.getMessage());
    } 
    // Null when the workbook cannot be read, the sheet is empty or the text file cannot be written.
    return outdata;
  }
}
