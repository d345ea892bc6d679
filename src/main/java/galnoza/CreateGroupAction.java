/*
 * Rebuilds the shared main window as a form for creating an entities group. The list panel shows
 * the existing group names in four ranges: A-H, I-P, Q-Z and 0-9. The names are read over a single
 * database connection. The button panel holds a message label, a text field for the new name, a
 * Back button and a Create button. Create passes the same main window to CreateGroupButtonAction,
 * and the window keeps the new name field so that later code can reach it.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Create group.
 *
 */
public final class CreateGroupAction implements ActionListener {
  /** reference to main window. */
  private MainFrame mainFrame;

  /**
   * Constructor.
   * 
   * @param frame
   *        reference to main window
   */
  protected CreateGroupAction(final MainFrame frame) {
    mainFrame = frame;
  }

  /**
   * Display the form to create an entities group.
   * 
   * @param event
   *        event
   */
  @Override
  public final void actionPerformed(final ActionEvent event) {
    // Set up frame.
    mainFrame.frame.setTitle("Create an entities group");
    mainFrame.frame.setSize(MainFrame.FRAME_WIDTH, MainFrame.FRAME_HEIGHT);
    mainFrame.frame.setLocationRelativeTo(null);
    // Closing the window exits the whole application.
    mainFrame.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    mainFrame.frame.setResizable(false);
    // Set up the content pane, places components in it and makes the frame displayed.
    // Manipulates fonts and colours.
    mainFrame.font = new Font("Tahoma", Font.BOLD, 11);
    // Prepare list panel.
    mainFrame.listPanel.removeAll();
    // The grid of 5 rows by 2 columns fits exactly the ten cells added below: a heading with a
    // blank partner, then four label and list pairs.
    mainFrame.listLayout.setColumns(2);
    mainFrame.listLayout.setRows(5);
    mainFrame.listPanel.setLayout(mainFrame.listLayout);
    mainFrame.listPanel.add(new JLabel("Existing entities groups:"));
    mainFrame.listPanel.add(new JLabel(""));
    // One connection serves all four range lists, so it is closed only after the last list has
    // been built from it.
    Connection connection = DatabaseHelper.openConnection(MainFrame.currentTool);
    mainFrame.listPanel.add(new JLabel("Entities groups [A-H] :"));
    mainFrame.listPanel
        .add(MainFrame.createGroupList("entities_groups", "entities_group_name", "A-H", "asc", connection));
    mainFrame.listPanel.add(new JLabel("Entities groups [I-P] :"));
    mainFrame.listPanel
        .add(MainFrame.createGroupList("entities_groups", "entities_group_name", "I-P", "asc", connection));
    mainFrame.listPanel.add(new JLabel("Entities groups [Q-Z] :"));
    mainFrame.listPanel
        .add(MainFrame.createGroupList("entities_groups", "entities_group_name", "Q-Z", "asc", connection));
    mainFrame.listPanel.add(new JLabel("Entities groups [0-9] :"));
    mainFrame.listPanel
        .add(MainFrame.createGroupList("entities_groups", "entities_group_name", "0-9", "asc", connection));
    DatabaseHelper.closeConnection(connection);
    // Set up the item panel.
    mainFrame.buttonPanel.removeAll();
    // Six cells, filled row by row: blank and message, label and name field, Back and Create.
    mainFrame.buttonLayout.setColumns(2);
    mainFrame.buttonLayout.setRows(3);
    mainFrame.buttonPanel.setLayout(mainFrame.buttonLayout);
    // Create some widgets and places them on this layout.
    JLabel emptyLabel = new JLabel("");
    mainFrame.buttonPanel.add(emptyLabel);
    // The message label is kept on the main window across screens and is created here only if none
    // exists yet, so the calls below always have a label to work on.
    if (mainFrame.messageLabel == null) {
      mainFrame.messageLabel = new JLabel("");
    }
    mainFrame.messageLabel.setText("");
    mainFrame.messageLabel.setForeground(Color.RED);
    mainFrame.buttonPanel.add(mainFrame.messageLabel);
    JLabel descLabel = new JLabel("Entities group:");
    descLabel.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
    descLabel.setSize(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT);
    mainFrame.buttonPanel.add(descLabel);
    // A fresh, empty field replaces any earlier one on the main window, where the Create handler,
    // given the same main window, can reach it.
    mainFrame.nameField = new JTextField("");
    mainFrame.nameField.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
    mainFrame.nameField.setSize(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT);
    mainFrame.buttonPanel.add(mainFrame.nameField);
    JButton backButton = new JButton("Back");
    backButton.removeActionListener(mainFrame.backAction);
    mainFrame.backAction = new BackAction(mainFrame);
    backButton.addActionListener(mainFrame.backAction);
    backButton.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
    backButton.setSize(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT);
    backButton.setFont(mainFrame.font);
    backButton.setForeground(Color.BLUE);
    mainFrame.buttonPanel.add(backButton);
    JButton createButton = new JButton("Create");
    createButton.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
    createButton.setSize(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT);
    createButton.addActionListener(new CreateGroupButtonAction(mainFrame));
    createButton.setFont(mainFrame.font);
    createButton.setForeground(Color.BLUE);
    mainFrame.buttonPanel.add(createButton);
    // The panels were changed in place, so setting the shared content pane again and making the
    // frame visible displays this form.
    mainFrame.frame.setContentPane(mainFrame.contentPane);
    mainFrame.frame.setVisible(true);
  }
}
