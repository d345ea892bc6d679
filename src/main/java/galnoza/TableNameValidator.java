package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Validate table name.
 *
 */
public final class TableNameValidator implements ActionListener {
  /** reference to main window. */
  private MainFrame mainFrame;

  /**
   * Constructor.
   * 
   * @param frame
   *        reference to main window
   */
  protected TableNameValidator(final MainFrame frame) {
    mainFrame = frame;
  }

  /**
   * Check if the table name is valid and does not already exist in the database, and make the "Create" button
   * enabled/disabled accordingly.
   * 
   * @param event
   *        the event
   */
  @Override
  public final void actionPerformed(final ActionEvent event) {
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    // Null or empty text leaves the Create button and the message exactly as the previous event
    // left them.
    if (mainFrame.nameField.getText() != null && mainFrame.nameField.getText().length() > 0) {
      // Spaces are stripped before checking, so "my table" is validated, and if free written back,
      // as "mytable".
      String tableName = mainFrame.nameField.getText().replace(" ", "");
      if (DatabaseHelper.isValidIdentifier(tableName)) {
        mainFrame.messageLabel.setText("");
        mainFrame.messageLabel.setForeground(Color.BLACK);
        connection = DatabaseHelper.openConnection(MainFrame.currentTool);
        if (connection != null) {
          try {
            statement = connection.createStatement();
            // If the query throws, resultSet stays null and the name is handled as free in the
            // branch below.
            resultSet = statement.executeQuery(new StringBuilder("SELECT COUNT(*) FROM ").append(tableName).append(";")
                .toString());
          } catch (SQLException sqlEx) {
            System.out.print("");
          }
          try {
            // A table that can be counted exists, even empty: Create is disabled and the name shown in red.
            if (resultSet != null && resultSet.next()) {
              mainFrame.getCreateButton().setEnabled(false);
              mainFrame.messageLabel.setText(tableName + " already exists");
              mainFrame.messageLabel.setForeground(Color.RED);
            } else {
              // Puts the space-stripped name back in the field so the user sees what will be
              // created.
              mainFrame.nameField.setText(tableName);
              mainFrame.getCreateButton().setEnabled(true);
            }
          } catch (SQLException sqlEx) {
           EtlRun.log(0, sqlEx.getMessage());
          } finally {
            // Closed in reverse order of opening: result set, statement, then connection.
            DatabaseHelper.closeResultSet(resultSet);
            DatabaseHelper.closeStatement(statement);
            DatabaseHelper.closeConnection(connection);
          }
        }
      } else {
        mainFrame.getCreateButton().setEnabled(false);
        mainFrame.messageLabel.setText(tableName + " is not a correct table name");
        mainFrame.messageLabel.setForeground(Color.RED);
      }
    }
  }
}
