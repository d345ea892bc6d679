package galnoza;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.table.AbstractTableModel;

/**
 * Entity table model.
 *
 */
public final class EntityTableModel extends AbstractTableModel {
  /** array containing data to display in table. */
  private Object[][] data;

  /**
   * Default constructor.
   */
  public EntityTableModel() {
    loadData();
  }

  /**
   * Load data from database table.
   */
  private void loadData() {
    Connection connection = DatabaseHelper.openConnection(MainFrame.currentTool);
    // Entities come back sorted by entity_name in ascending order.
    ResultSet resultSet = DatabaseHelper.openSortedQuery("entities", "entity_name", "", "asc", connection);
    int counter = 0;
    if (resultSet != null) {
      try {
        // Each backend sizes the array differently. Postgres moves to the last row and reads its
        // row number. MySQL takes the value from nextKeyValue.
        if(DatabaseHelper.usePostgres) {
          if (resultSet.last()) {
            counter = resultSet.getRow();
          }
        }
        if(DatabaseHelper.useMysql) {
          counter = DatabaseHelper.nextKeyValue("entities", "entity_name", connection);
        }
        // A count of zero leaves data null, and getRowCount then reports 0 rows.
        if (counter > 0) {
          int idx = 0;
          data = new Object[counter][1];
          // Rewinds after last() so the loop starts at the first row.
          resultSet.beforeFirst();
          while (resultSet.next()) {
            if(DatabaseHelper.usePostgres) {
              // getRow is 1-based, so row 1 goes into data[0].
              data[resultSet.getRow() - 1][0] = resultSet.getString(1);
            }
            if(DatabaseHelper.useMysql) {
              data[idx][0] = resultSet.getString(1);
              idx++;
            }
          }
        }
      } catch(SQLException sqlEx) {
        System.out.print("");
      }
    }
    DatabaseHelper.closeConnection(connection);
  }

  /**
   * Return number of columns in table.
   * @return number of columns
   */
  @Override
  public final int getColumnCount() {
    return 1;
  }

  /**
   * Return number of rows in table.
   * @return number of rows
   */
  @Override
  public final int getRowCount() {
    // Null data means the table shows no rows.
    return data == null ? 0 : data.length;
  }

  /**
   * Return item at given row/col.
   * @param row row 
   * @param col column
   * @return item at given row/col
   */
  @Override
  public final Object getValueAt(final int row, final int col) {
    return data[row][col];
  }
}
