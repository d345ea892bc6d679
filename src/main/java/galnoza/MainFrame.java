/*
 * Builds the wizard's single JFrame and swaps its screens in place: each screen method first calls
 * clearPanels to empty and resize the body grid and the button row, then adds its own components.
 * The static currentTool, set by the constructor, is the state shared by all screens and listener
 * classes; the fields screen copies its rows back into currentTool.fields through storeFields.
 * Continue is one shared button, and each screen swaps its listener through confirmListener.
 * Static helpers read column values from the database for the groups screens.
 */
package galnoza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * The configuration wizard's window: one frame whose body (listPanel) and button row (buttonPanel)
 * each step empties and refills.
 */
public final class MainFrame {
	/** The wizard's tool, set by the constructor. */
	static EtlTool currentTool = null;

	/**
	 * Frame size and the preferred size of every button made by button(), all in pixels.
	 */
	static final int FRAME_WIDTH = 1000;
	static final int FRAME_HEIGHT = 600;
	static final int BUTTON_WIDTH = 180;
	static final int BUTTON_HEIGHT = 30;

	/**
	 * The choices offered by the fields screen's combos; stored field values are matched against
	 * these strings.
	 */
	private static final String[] ROLES = { "no", "yes", "entity", "date" };
	private static final String[] TYPES = { "text", "date", "numeric" };
	private static final String[] OPERATORS = { "none", "like", "unlike", "part", "gt", "geq", "lt", "leq", "plus",
			"minus", "divide", "multiply" };
	private static final String[] SCRIPT_MODES = { "none", "insert", "insert without date", "insert without entity" };

	JFrame frame;
	JPanel contentPane;
	JPanel listPanel;
	GridLayout listLayout;
	JPanel buttonPanel;
	GridLayout buttonLayout;
	Font font;
	Font textFont;
	Font labelFont;
	JLabel messageLabel;
	JLabel infoLabel;

	JButton continueButton;
	JButton confirmButton;
	JButton saveButton;
	JButton applyButton;
	/**
	 * The listener now on continueButton. Each screen removes it by this reference before storing
	 * and adding its own, so that one click runs only the current step.
	 */
	ActionListener confirmListener;
	ActionListener applyListener;
	ActionListener saveListener;
	ActionListener floatPrecisionAction;
	ActionListener backAction;

	JTextField firstLineField;
	JTextField dateFormatField;
	List<JTextField> fieldNames;
	List<JComboBox<String>> roleCombos;
	List<JComboBox<String>> typeCombos;
	List<JComboBox<String>> operatorCombos;
	List<JComboBox<String>> operandBoxes;
	List<JTextField> operandFields;
	JTextField extraFieldName;
	JComboBox<String> precisionBox;
	JComboBox<String> uniqueCombo;
	JTextField everyXField;
	JTextField batchField;
	JComboBox<String> scriptModeCombo;
	JTextField scriptModeField;
	JTextField nameField;
	JTextField urlField;
	JTextField userField;
	JTextField passwordField;

	/** Entities groups (column 0) and whether entityName is in each (column 1). */
	Object[][] entityGroups;
	/**
	 * Set by EntityTableSelectionListener to the entity chosen on the Add/Remove screen.
	 */
	String entityName;

	public MainFrame(final EtlTool tool, final File datasource) {
		currentTool = tool;
		// Only the bare file name, without its folder, is kept; the first screen's title shows it.
		currentTool.lastFileRead = datasource.getName();

		frame = new JFrame("EtlTool");
		frame.setSize(FRAME_WIDTH, FRAME_HEIGHT);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		font = new Font("Tahoma", Font.BOLD, 11);
		textFont = new Font("Tahoma", Font.PLAIN, 12);
		labelFont = new Font("Tahoma", Font.BOLD, 12);
		// One-by-one grids as placeholders; clearPanels gives each screen its real row and column
		// counts.
		listLayout = new GridLayout(1, 1, 5, 5);
		listPanel = new JPanel(listLayout);
		buttonLayout = new GridLayout(1, 1, 5, 5);
		buttonPanel = new JPanel(buttonLayout);
		contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.add(listPanel, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		messageLabel = new JLabel("");
		infoLabel = new JLabel("");
		continueButton = new JButton("Continue");
		confirmButton = new JButton("Confirm");
		saveButton = new JButton("Save parameters");
		applyButton = new JButton("Apply");

		firstLineField = new JTextField("0");
		firstLineField.addActionListener(new FirstLineValidator(this));
		dateFormatField = new JTextField(tool.dateFormat == null ? "" : tool.dateFormat);
		scriptModeCombo = new JComboBox<String>(SCRIPT_MODES);
		scriptModeField = new JTextField("");
		scriptModeCombo.addActionListener(new EnableToggleListener(this));
		// Comes last because the first screen uses the panels, buttons and fields built above.
		showFirstScreen();
	}

	private JLabel label(final String text) {
		JLabel label = new JLabel(text);
		label.setFont(labelFont);
		label.setForeground(Color.BLACK);
		return label;
	}

	private JButton button(final String text, final ActionListener listener) {
		JButton button = new JButton(text);
		button.addActionListener(listener);
		button.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
		button.setFont(labelFont);
		button.setForeground(Color.BLUE);
		return button;
	}

	/** Empties both panels and gives them the grids of the next screen. */
	void clearPanels(final int rows, final int columns, final int buttonRows, final int buttonColumns) {
		// Each screen starts with an empty message label, set back to red.
		listPanel.removeAll();
		listLayout.setRows(rows);
		listLayout.setColumns(columns);
		listPanel.setLayout(listLayout);
		buttonPanel.removeAll();
		buttonLayout.setRows(buttonRows);
		buttonLayout.setColumns(buttonColumns);
		buttonPanel.setLayout(buttonLayout);
		messageLabel.setText("");
		messageLabel.setForeground(Color.RED);
	}

	/** The first screen: first line to read, date format, and the entities groups screens. */
	void showFirstScreen() {
		frame.setTitle("Datasource file " + currentTool.lastFileRead);
		// 3 rows of 2 cells: the two label and field pairs, then a blank cell and the message
		// label.
		clearPanels(3, 2, 1, 3);
		listPanel.add(label("First line to read:"));
		listPanel.add(firstLineField);
		listPanel.add(label("Date format:"));
		listPanel.add(dateFormatField);
		listPanel.add(new JLabel(""));
		listPanel.add(messageLabel);

		buttonPanel.add(button("Create an entities group", new CreateGroupAction(this)));
		buttonPanel.add(button("Add/Remove entity", new AddRemoveEntityAction(this)));
		// The previous step's Continue listener goes before the first-line listener is added, so
		// coming back to this screen leaves one step on Continue.
		continueButton.removeActionListener(confirmListener);
		confirmListener = new FirstLineConfirmListener(this);
		continueButton.addActionListener(confirmListener);
		continueButton.setText("Continue");
		continueButton.setEnabled(true);
		buttonPanel.add(continueButton);
		frame.setContentPane(contentPane);
		frame.setVisible(true);
	}

	/**
	 * On a combo that is not editable, Swing ignores an item that is not in the list, so an
	 * unknown stored value leaves the first item selected.
	 */
	private static JComboBox<String> combo(final String[] items, final String selected) {
		JComboBox<String> box = new JComboBox<String>(items);
		box.setSelectedItem(selected);
		return box;
	}

	/** The fields screen: one row per field of the tool. */
	public void showNextStep() {
		// The date format typed on the first screen is kept before this screen replaces the first
		// one.
		currentTool.dateFormat = dateFormatField.getText();
		frame.setTitle("Fields");
		int size = currentTool.fields.size();
		// One header row, one row per field, and two rows for the extra-field label, its text
		// field, the message label and nine blanks; with 4 fields that is 7 rows of 6 cells, 6 +
		// 24 + 12 = 42 components.
		clearPanels(size + 3, 6, 1, 3);
		for (String title : new String[] { "Field name", "Use", "Type", "Operator", "Operands", "Operand" }) {
			listPanel.add(label(title));
		}
		fieldNames = new ArrayList<JTextField>();
		roleCombos = new ArrayList<JComboBox<String>>();
		typeCombos = new ArrayList<JComboBox<String>>();
		operatorCombos = new ArrayList<JComboBox<String>>();
		operandBoxes = new ArrayList<JComboBox<String>>();
		operandFields = new ArrayList<JTextField>();
		for (int i = 0; i < size; i++) {
			FieldDef field = currentTool.fields.get(i);
			fieldNames.add(new JTextField(field.name));
			roleCombos.add(combo(ROLES, field.use));
			typeCombos.add(combo(TYPES, field.type));
			operatorCombos.add(combo(OPERATORS, field.operator));
			// getOperands reads roleCombos.get(i), which the lines above have already added for
			// this row.
			operandBoxes.add(new JComboBox<String>(getOperands(i)));
			operandFields.add(new JTextField(field.operand));
			listPanel.add(fieldNames.get(i));
			listPanel.add(roleCombos.get(i));
			listPanel.add(typeCombos.get(i));
			listPanel.add(operatorCombos.get(i));
			listPanel.add(operandBoxes.get(i));
			listPanel.add(operandFields.get(i));
		}
		// The listeners are attached in a second pass, after every widget holds its starting
		// value, so building the rows fires none of them.
		for (int i = 0; i < size; i++) {
			// Swing calls the listener added last first: the use falls back before the type follows it.
			roleCombos.get(i).addActionListener(new ComboSyncListener(this, i));
			roleCombos.get(i).addActionListener(new OperatorChangeListener(this, i));
			typeCombos.get(i).addActionListener(new ComboSyncListener(this, i));
			operandFields.get(i).addActionListener(new PartFormulaListener(this, i));
			final JComboBox<String> box = operandBoxes.get(i);
			final JTextField operand = operandFields.get(i);
			// Picking an operand word copies it into the row's text field; a null selection, which
			// an emptied box reports, is skipped.
			box.addActionListener(event -> {
				if (box.getSelectedItem() != null) {
					operand.setText(box.getSelectedItem().toString());
				}
			});
		}
		listPanel.add(label("Extra field name:"));
		extraFieldName = new JTextField("");
		extraFieldName.addActionListener(new ExtraFieldNameListener(this));
		listPanel.add(extraFieldName);
		listPanel.add(messageLabel);
		for (int i = 0; i < 9; i++) {
			listPanel.add(new JLabel(""));
		}

		buttonPanel.add(new JLabel(""));
		infoLabel.setText("After setting the fields:");
		buttonPanel.add(infoLabel);
		continueButton.removeActionListener(confirmListener);
		// With no extra name, Continue goes on to the float precision step. With a name, the edits
		// already made are stored first, because showNextStep rebuilds every row from
		// currentTool.fields. A new field is then added (use yes, operator part, operand none,
		// type text, mode data), and the screen is redrawn with one more row.
		confirmListener = event -> {
			String extraName = extraFieldName.getText();
			if (extraName == null || "".equals(extraName)) {
				new FloatPrecisionAction(this).actionPerformed(event);
				return;
			}
			storeFields();
			currentTool.fields.add(new FieldDef(extraName, "", "yes", "part", "none", "text", "data"));
			showNextStep();
		};
		continueButton.addActionListener(confirmListener);
		// Starts enabled only when areFieldsValid holds; for example, two date rows leave Continue
		// disabled.
		continueButton.setEnabled(areFieldsValid());
		buttonPanel.add(continueButton);
		frame.setVisible(true);
	}

	/** Stores the fields screen's rows in the tool's fields. */
	void storeFields() {
		// Index i of each widget list must match field i, so this has to run before a field is
		// added to currentTool.fields, while the lists still have its size.
		for (int i = 0; i < currentTool.fields.size(); i++) {
			FieldDef field = currentTool.fields.get(i);
			field.name = fieldNames.get(i).getText();
			field.use = roleCombos.get(i).getSelectedItem().toString();
			field.type = typeCombos.get(i).getSelectedItem().toString();
			field.operator = operatorCombos.get(i).getSelectedItem().toString();
			// The operand is taken from the text field, which holds either a typed value or the
			// word copied from the box.
			field.setOperand(operandFields.get(i).getText());
		}
	}

	/** The operands offered for a row: the words that the part operator reads alone. */
	public String[] getOperands(final int index) {
		// Rows whose use is date are offered relative days; every other row is offered the line
		// number and case words.
		if ("date".equals(roleCombos.get(index).getSelectedItem())) {
			return new String[] { "none", "today", "yesterday", "tomorrow" };
		}
		return new String[] { "none", "line_number", "uppercase", "lowercase" };
	}

	/** Exactly one entity row and one date row. */
	public boolean areFieldsValid() {
		// Roles entity, date, yes give 1 entity and 1 date, so the result is true; a second date
		// row makes it false.
		int entities = 0;
		int dates = 0;
		for (JComboBox<String> role : roleCombos) {
			if ("entity".equals(role.getSelectedItem())) {
				entities++;
			}
			if ("date".equals(role.getSelectedItem())) {
				dates++;
			}
		}
		return entities == 1 && dates == 1;
	}

	public JButton getValidateButton() {
		return continueButton;
	}

	public JButton getCreateButton() {
		return saveButton;
	}

	/** The script table name is asked for when a script is written. */
	public boolean isToggleEnabled() {
		// Any mode but "none" writes a script, so the table name field is enabled.
		return !"none".equals(scriptModeCombo.getSelectedItem());
	}

	public JTextField getToggleTarget() {
		return scriptModeField;
	}

	/** Runs etltool.bat in the tool's folder. */
	public void runScript() {
		try {
			// Starts the batch file through cmd /c in the tool's folder without waiting for it or
			// reading its output; only a failure to start is logged.
			new ProcessBuilder("cmd", "/c", "etltool.bat").directory(new File(currentTool.etlDirectory)).start();
		} catch (IOException e) {
			EtlRun.log(0, e.getMessage());
		}
	}

	/** The field's values, in the range and order given. */
	static List<String> readNames(final String table, final String field, final String range, final String order,
			final Connection connection) {
		// Empty when openSortedQuery returns null; names read before an SQLException are kept. The
		// result set and its statement are closed here, but the connection belongs to the caller.
		List<String> names = new ArrayList<String>();
		ResultSet resultSet = DatabaseHelper.openSortedQuery(table, field, range, order, connection);
		if (resultSet != null) {
			Statement statement = null;
			try {
				statement = resultSet.getStatement();
				while (resultSet.next()) {
					names.add(resultSet.getString(1));
				}
			} catch (SQLException e) {
				EtlRun.log(0, e.getMessage());
			} finally {
				DatabaseHelper.closeResultSet(resultSet);
				DatabaseHelper.closeStatement(statement);
			}
		}
		return names;
	}

	/** A scrolled list of the field's values, in the range and order given. */
	static Component createGroupList(final String table, final String field, final String range, final String order,
			final Connection connection) {
		return new JScrollPane(new JList<String>(readNames(table, field, range, order, connection).toArray(new String[0])));
	}

	/** The membership table's look. */
	static void formatTable(final JTable table) {
		// Pixel widths for the group name column and the check box column.
		table.getColumnModel().getColumn(0).setPreferredWidth(240);
		table.getColumnModel().getColumn(1).setPreferredWidth(60);
	}

	/** Shows the Add/Remove screen again, with what was saved. */
	public void refreshEntities() {
		// Rebuilds the screen by running the action with a made-up event from the frame, with the
		// command "refresh".
		new AddRemoveEntityAction(this).actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "refresh"));
	}
}
