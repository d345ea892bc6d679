/*
 * Table model behind the membership table. The constructor reads every entities group name once,
 * in ascending order, and starts each row unchecked. Check boxes then change only through
 * setValueAt, which tells listening views about the one changed cell.
 */
package galnoza;

import java.sql.Connection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Every entities group (column 0) with whether the selected entity is in it (column 1, a check
 * box).
 */
public final class EntityCheckModel extends AbstractTableModel {
  /** group names and membership flags. */
  Object[][] data;

  public EntityCheckModel() {
    Connection connection = DatabaseHelper.openConnection(MainFrame.currentTool);
    List<String> groups = MainFrame.readNames("entities_groups", "entities_group_name", "", "asc", connection);
    DatabaseHelper.closeConnection(connection);
    // readNames hands back an empty list when the query fails or finds nothing, which gives a
    // table of zero rows instead of an error.
    data = new Object[groups.size()][2];
    for (int row = 0; row < data.length; row++) {
      data[row][0] = groups.get(row);
      data[row][1] = false;
    }
  }

  @Override
  public final int getColumnCount() {
    return 2;
  }

  @Override
  public final int getRowCount() {
    return data.length;
  }

  @Override
  public final String getColumnName(final int col) {
    return col == 0 ? "Entities group" : "Member";
  }

  @Override
  public final Class<?> getColumnClass(final int col) {
    // Declaring Boolean for column 1 makes JTable draw and edit that column as a check box.
    return col == 0 ? String.class : Boolean.class;
  }

  @Override
  public final Object getValueAt(final int row, final int col) {
    return data[row][col];
  }

  @Override
  public final void setValueAt(final Object value, final int row, final int col) {
    data[row][col] = value;
    fireTableCellUpdated(row, col);
  }
}
