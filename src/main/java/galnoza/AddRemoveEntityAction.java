package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
 * Add/Remove entities to/from entities groups.
 *
 */
public final class AddRemoveEntityAction implements ActionListener {
  /** reference to mainFrame. */
  final MainFrame mainFrame;

  /** entity table. */
  private JTable entityTable;

  /** membership table. */
  private JTable membershipTable;

  /**
   * Constructor.
   * 
   * @param frame
   *        reference to mainFrame
   */
  protected AddRemoveEntityAction(final MainFrame frame) {
    mainFrame = frame;
    entityTable = null;
    membershipTable = null;
  }

  /**
   * Clears all selections from table.
   * 
   * @param tableModelData
   *        the original table model
   */
  public final void clearSelections(final TableModel tableModelData) {
    // The model must be an EntityCheckModel. Column 1 holds the membership flags.
    int totalData = ((EntityCheckModel) tableModelData).getRowCount();
    for (int rowIdx = 0; rowIdx < totalData; rowIdx++) {
      ((EntityCheckModel) tableModelData).data[rowIdx][1] = false;
    }
    // The writes go straight to the array, so the table is revalidated and repainted here.
    // membershipTable must already exist, which actionPerformed ensures.
    membershipTable.revalidate();
    membershipTable.repaint();
  }

  /**
   * Load membership for selected entity.
   * 
   * @param tableModelData
   *        table model that needs to be modified
   * @param entity
   *        selected entity
   */
  public final void loadMembership(final TableModel tableModelData, final String entity) {
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resultSet = null;

    // Returns the names of every group linked to the given entity, joining the link table to both
    // sides by id.
    String memberSql = "SELECT entities_group_name FROM entities_to_groups AS etg, entities AS e, entities_groups AS eg "
        + "WHERE etg.entity_id = e.entity_id AND etg.entities_group_id = eg.entities_group_id " + "AND e.entity_name=?";
    connection = DatabaseHelper.openConnection(MainFrame.currentTool);
    if (connection != null) {
      try {
        // Postgres gets a scrollable result so beforeFirst can rewind it for each group. MySQL
        // gets a default statement and runs the query again on each pass.
        if(DatabaseHelper.usePostgres) {
          statement = connection.prepareStatement(memberSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
              ResultSet.CONCUR_READ_ONLY);
        }
        if(DatabaseHelper.useMysql) {
          statement = connection.prepareStatement(memberSql);
        }
        statement.setString(1, entity);
        resultSet = statement.executeQuery();
        int numberOfGroups = ((EntityCheckModel) tableModelData).getRowCount();
        // Each group row is matched against every membership row. Flags are only ever set to true,
        // so flags left from an earlier entity stay set unless cleared first.
        for (int groupIdx = 0; groupIdx < numberOfGroups; groupIdx++) {
          resultSet.beforeFirst();
          if(DatabaseHelper.useMysql) {
            DatabaseHelper.closeResultSet(resultSet);
            resultSet = statement.executeQuery();
          }
          while (resultSet.next()) {
            if (((EntityCheckModel) tableModelData).data[groupIdx][0].equals(resultSet.getString(1))) {
              ((EntityCheckModel) tableModelData).data[groupIdx][1] = true;
            }
          }
        }
        membershipTable.revalidate();
        membershipTable.repaint();
      } catch (SQLException sqlEx) {
        mainFrame.messageLabel.setText("The entities groups of " + entity + " can not be read");
      } finally {
        DatabaseHelper.closeResultSet(resultSet);
        DatabaseHelper.closeStatement(statement);
        DatabaseHelper.closeConnection(connection);
      }
    }
    // The query text is logged even when no connection could be opened.
    EtlRun.log(2, memberSql);
  }

  /**
   * Toggle Boolean value at given cell.
   * 
   * @param tableModelData
   *        the original table model
   * @param rowIdx
   *        row
   * @param colIdx
   *        column
   */
  public final void toggleCell(final TableModel tableModelData, final int rowIdx, final int colIdx) {
    // colIdx is not used. Column 1 is always the one toggled, and done stops a true value from
    // being flipped back.
    boolean done = false;
    if ((Boolean) tableModelData.getValueAt(rowIdx, 1)) {
      ((EntityCheckModel) tableModelData).setValueAt(false, rowIdx, 1);
      done = true;
    }
    if (!done && !(Boolean) tableModelData.getValueAt(rowIdx, 1)) {
      ((EntityCheckModel) tableModelData).setValueAt(true, rowIdx, 1);
    }
    membershipTable.revalidate();
    membershipTable.repaint();
  }

  /**
   * Display the form to add/remove an entity to/from entities groups.
   * 
   * @param event
   *        event
   */
  @Override
  public final void actionPerformed(final ActionEvent event) {
    // Set up frame.
    mainFrame.frame.setTitle("Add/Remove entity to/from entities group");
    mainFrame.frame.setSize(MainFrame.FRAME_WIDTH, MainFrame.FRAME_HEIGHT);
    mainFrame.frame.setLocationRelativeTo(null);
    mainFrame.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    mainFrame.frame.setResizable(false);
    // Set up the content pane, places components in it and makes the frame displayed.
    // Manipulates fonts and colours.
    mainFrame.font = new Font("Tahoma", Font.BOLD, 11);
    mainFrame.messageLabel.setText("");
    mainFrame.messageLabel.setForeground(Color.RED);
    // Prepare list panel.
    mainFrame.listPanel.removeAll();
    // With rows set to 1, GridLayout ignores the column count. The two panes added below sit side
    // by side.
    mainFrame.listLayout.setColumns(1);
    mainFrame.listLayout.setRows(1);
    mainFrame.listPanel.setLayout(mainFrame.listLayout);
    // Create membership table.
    membershipTable = new JTable(new EntityCheckModel());
    // entityGroups points at the same array as the model, so clear, load and toggle changes show
    // up through it.
    mainFrame.entityGroups = ((EntityCheckModel) membershipTable.getModel()).data;
    JScrollPane membershipPane = new JScrollPane(membershipTable);
    membershipTable.setPreferredScrollableViewportSize(new Dimension(300, 520));
    MainFrame.formatTable(membershipTable);
    // Allow cell selections.
    membershipTable.setCellSelectionEnabled(true);
    // Only one cell can be selected at a time. Each selection goes to MembershipSelectionListener.
    membershipTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    membershipTable.setColumnSelectionAllowed(true);
    // Data to display.
    TableModel tableModelData = membershipTable.getModel();
    // Select the data cells when mouse is clicked.
    ListSelectionModel listSelectionModelData = membershipTable.getSelectionModel();
    listSelectionModelData.addListSelectionListener(new MembershipSelectionListener(this, tableModelData));
    // Create the table.
    entityTable = new JTable(new EntityTableModel());
    // Add the scroll pane to this panel.
    JScrollPane entitiesPane = new JScrollPane(entityTable);
    entityTable.setPreferredScrollableViewportSize(new Dimension(300, 520));
    // Allow only row selections.
    entityTable.setRowSelectionAllowed(true);
    entityTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mainFrame.listPanel.add(entitiesPane);
    // Data to display.
    TableModel entitiesTableModelData = entityTable.getModel();
    // Select the data cells when mouse is clicked.
    ListSelectionModel entityListSelectionModelData = entityTable.getSelectionModel();
    // Selecting an entity gives the listener both models, so it can update the membership table.
    entityListSelectionModelData.addListSelectionListener(new EntityTableSelectionListener(this, tableModelData,
        entitiesTableModelData));
    // The entity last selected is selected again, so after a save the screen shows what it stored.
    for (int row = 0; row < entitiesTableModelData.getRowCount(); row++) {
      if (mainFrame.entityName != null && mainFrame.entityName.equals(entitiesTableModelData.getValueAt(row, 0))) {
        entityTable.setRowSelectionInterval(row, row);
      }
    }
    mainFrame.listPanel.add(membershipPane);
    // Set up the item panel.
    mainFrame.buttonPanel.removeAll();
    // 3 by 1 grid: Back, Add/Remove and the message.
    mainFrame.buttonLayout.setColumns(3);
    mainFrame.buttonLayout.setRows(1);
    mainFrame.buttonPanel.setLayout(mainFrame.buttonLayout);
    // Create some widgets and places them on this layout.
    JButton backButton = new JButton("Back");
    backButton.removeActionListener(mainFrame.backAction);
    mainFrame.backAction = new BackAction(mainFrame);
    backButton.addActionListener(mainFrame.backAction);
    backButton.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
    backButton.setSize(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT);
    backButton.setFont(mainFrame.font);
    backButton.setForeground(Color.BLUE);
    mainFrame.buttonPanel.add(backButton);
    JButton modifyButton = new JButton("Add/Remove");
    // The save handler gets the main window, which holds entityGroups.
    modifyButton.addActionListener(new EntityGroupSaver(mainFrame));
    modifyButton.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
    modifyButton.setSize(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT);
    modifyButton.setFont(mainFrame.font);
    modifyButton.setForeground(Color.BLUE);
    mainFrame.buttonPanel.add(modifyButton);
    mainFrame.buttonPanel.add(mainFrame.messageLabel);
    mainFrame.frame.setContentPane(mainFrame.contentPane);
    mainFrame.frame.setVisible(true);
  }
}
