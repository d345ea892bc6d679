/*
 * Drives the configuration wizard the way a user would: Screens starts EtlRun without arguments,
 * picks the file in the chooser, then each step sets fields and clicks through the screens on the
 * event thread. The first test goes through every screen and checks the written control file, the
 * launcher script, the loaded rows and the unique index. The second checks that screens refuse bad
 * input by disabling Continue or Save. The third checks how a chosen Excel file becomes a text
 * file. ScreenTest supplies the database settings and closes every window after each test.
 */
package galnoza;

import static galnoza.Screens.edt;
import static galnoza.Screens.enter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The configuration wizard: EtlRun without arguments, with the database settings in place. */
class WizardTest extends ScreenTest {
	/**
	 * Dates in dd/MM/yyyy, one duplicated bob line and one unreadable date, so the rules, the
	 * unique index and the script all have something to tell apart.
	 */
	private Path csv() throws Exception {
		Path csv = dir.resolve("sales.csv");
		Files.writeString(csv, "name;day;amount;qty\nalice;15/01/2024;10;2\nbob;16/01/2024;20;3\n"
				+ "bob;16/01/2024;20;3\ncarol;bad;1;1\n");
		return csv;
	}

	/** The fields screen, from the first data line. */
	private static void toFields(final MainFrame wizard) throws Exception {
		// The first line number and date format must be set before Continue, which builds the
		// fields screen from the first data line.
		edt(() -> {
			// enter also fires the field's action, so its listener checks the value as if Enter
			// were pressed.
			enter(wizard.firstLineField, "1");
			wizard.dateFormatField.setText("dd/MM/yyyy");
			wizard.continueButton.doClick();
		});
	}

	@Test
	void writesTheControlFileAndLoadsTheChosenFile() throws Exception {
		Db.reset(Db.PG_URL, "wizard_sales");
		MainFrame wizard = Screens.openWizard(csv());
		toFields(wizard);
		edt(() -> {
			// Roles are guessed from the first data line: the name becomes the entity, the day the
			// date, and both numbers are used as plain fields.
			assertEquals(List.of("entity", "date", "yes", "yes"),
					List.of(wizard.roleCombos.stream().map(c -> c.getSelectedItem()).toArray()));
			wizard.fieldNames.get(2).setText("amount");
			wizard.fieldNames.get(3).setText("qty");
			// The extra field becomes a fifth column, index 4.
			enter(wizard.extraFieldName, "total");
			wizard.continueButton.doClick();
			assertEquals("part", wizard.operatorCombos.get(4).getSelectedItem());
			wizard.operandFields.get(4).setText("plus(field3;1)");
		});
		// invokeLater returns at once, leaving the test thread free to poll for the result dialog
		// the action shows.
		SwingUtilities.invokeLater(() -> wizard.operandFields.get(4).postActionEvent());
		JDialog result = Screens.dialog("Result of the part formula");
		List<String> shown = List.of(Screens.all(result, JLabel.class).stream().map(JLabel::getText).toArray(String[]::new));
		// The first data line's amount of 10 plus 1 gives 11.0.
		assertEquals("11.0", shown.get(shown.indexOf("Part formula gives:") + 1));
		edt(() -> result.setVisible(false));

		edt(() -> {
			wizard.continueButton.doClick();
			wizard.precisionBox.setSelectedItem("1");
			wizard.applyButton.doClick();
			wizard.continueButton.doClick();
			// Asks for a unique index on the raw data, which later refuses the repeated bob line.
			wizard.uniqueCombo.setSelectedItem("yes");
			enter(wizard.everyXField, "1");
			enter(wizard.batchField, "1");
			wizard.continueButton.doClick();
			wizard.scriptModeCombo.setSelectedItem("insert");
			wizard.scriptModeField.setText("sales_script");
			wizard.continueButton.doClick();
			enter(wizard.nameField, "wizard_sales");
			wizard.urlField.setText(Db.PG_URL);
			wizard.userField.setText(Db.USER);
			wizard.passwordField.setText(Db.PASSWORD);
			wizard.saveButton.doClick();
		});

		// The wizard writes the control file next to the chosen csv.
		String control = Files.readString(dir.resolve("control_file.xml"));
		for (String written : new String[] { "etltool_name=\"wizard_sales\"", "etltool_date_format=\"dd/MM/yyyy\"",
				"first_line_to_read=\"1\"", "every_x_lines=\"1\"", "script_creation_mode=\"insert-sales_script\"",
				"float_precision=\"1\"", "database_user=\"etltest\"", "batch_lines=\"1\"",
				"<field name=\"total\" use=\"yes\" operator=\"part\" operand=\"plus(field3;1)\" type=\"text\"" }) {
			assertTrue(control.contains(written), written);
		}
		assertTrue(Files.readString(dir.resolve("etltool.sh")).contains("galnoza.EtlRun ./control_file.xml"));
		// carol's bad date and the repeated bob leave two rows; each total is its amount plus one.
		assertEquals(List.of("alice 10 2 11", "bob 20 3 21"), Db.column(Db.PG_URL,
				"SELECT CONCAT(e.entity_name, ' ', t.amount, ' ', t.qty, ' ', t.total) FROM wizard_sales t "
						+ "JOIN entities e ON e.entity_id = t.entity_id ORDER BY t.date"));
		assertTrue(Db.column(Db.PG_URL, "SELECT indexdef FROM pg_indexes WHERE indexname = 'idx_wizard_sales_raw_data'")
				.get(0).startsWith("CREATE UNIQUE INDEX"));
		// The script takes every line the rules pass; the unique index refuses the second bob.
		assertEquals(3, Files.readAllLines(dir.resolve("sales_script.sql")).size());
	}

	@Test
	void screensRefuseWhatTheLoadCouldNotTake() throws Exception {
		Db.reset(Db.PG_URL, "taken");
		// A table that already holds the name the wizard must refuse.
		Db.execute(Db.PG_URL, "CREATE TABLE taken(x integer)");
		MainFrame wizard = Screens.openWizard(csv());
		edt(() -> {
			// Continue stays disabled until the first line is a number.
			enter(wizard.firstLineField, "x");
			assertEquals("invalid number", wizard.messageLabel.getText());
			assertFalse(wizard.continueButton.isEnabled());
		});
		toFields(wizard);
		edt(() -> {
			// A column holding 10 cannot become the date, so the role stays yes and the type stays
			// text.
			wizard.roleCombos.get(2).setSelectedItem("date");
			assertEquals("yes", wizard.roleCombos.get(2).getSelectedItem());
			assertEquals("text", wizard.typeCombos.get(2).getSelectedItem());
			wizard.roleCombos.get(3).setSelectedItem("entity");
			assertEquals("yes", wizard.roleCombos.get(3).getSelectedItem());
			wizard.typeCombos.get(0).setSelectedItem("numeric");
			assertEquals("text", wizard.typeCombos.get(0).getSelectedItem());
			assertTrue(wizard.continueButton.isEnabled());
			// With no date column left, Continue is disabled; choosing date again enables it.
			wizard.roleCombos.get(1).setSelectedItem("no");
			assertFalse(wizard.continueButton.isEnabled());
			wizard.roleCombos.get(1).setSelectedItem("date");
			assertTrue(wizard.continueButton.isEnabled());
			assertEquals("none", wizard.operatorCombos.get(1).getSelectedItem());

			wizard.fieldNames.get(2).setText("amount");
			enter(wizard.extraFieldName, "amount");
			assertEquals("This field name already exists", wizard.messageLabel.getText());
			assertFalse(wizard.continueButton.isEnabled());
			enter(wizard.extraFieldName, "2total");
			assertEquals("The field name 2total is not valid", wizard.messageLabel.getText());
			enter(wizard.extraFieldName, "total");
			assertTrue(wizard.continueButton.isEnabled());
			// Emptied so no extra field is added on the next screens.
			wizard.extraFieldName.setText("");

			wizard.continueButton.doClick();
			wizard.continueButton.doClick();
			// A word is refused; an empty every-x field and a batch of 100 are accepted.
			enter(wizard.everyXField, "two");
			assertEquals("invalid number", wizard.messageLabel.getText());
			assertFalse(wizard.continueButton.isEnabled());
			enter(wizard.everyXField, "");
			enter(wizard.batchField, "100");
			assertTrue(wizard.continueButton.isEnabled());

			wizard.continueButton.doClick();
			assertEquals("Script creation", wizard.frame.getTitle());
			// The script table name stays disabled until a script mode is chosen.
			assertFalse(wizard.scriptModeField.isEnabled());
			wizard.continueButton.doClick();
			enter(wizard.nameField, "taken");
			assertEquals("taken already exists", wizard.messageLabel.getText());
			assertFalse(wizard.saveButton.isEnabled());
			enter(wizard.nameField, "sales-2024");
			assertEquals("sales-2024 is not a correct table name", wizard.messageLabel.getText());
			// The space is dropped, leaving freename, which is a valid table name.
			enter(wizard.nameField, "free name");
			assertEquals("freename", wizard.nameField.getText());
			assertTrue(wizard.saveButton.isEnabled());
		});
	}

	@Test
	void convertsAChosenExcelFileAndTakesItsDateFormat() throws Exception {
		Date day = Date.from(LocalDate.parse("2024-01-15").atStartOfDay(ZoneOffset.UTC).toInstant());
		// The folder name holds ".xls" too; only the file's own extension becomes .txt, inside the
		// same folder.
		Path folder = Files.createDirectory(dir.resolve("sheets.xls.d"));
		Db.xls(folder.resolve("book.xls"), new Object[][] { { "name", "day[utc]" }, { "alice", day } });
		Screens.openWizard(folder.resolve("book.xls"));
		// Choosing it again writes the .txt afresh.
		MainFrame wizard = Screens.openWizard(folder.resolve("book.xls"));
		// Every row ends with a semicolon, and the date cell is written as yyyy-MM-dd.
		assertEquals("name;day[utc];\nalice;2024-01-15;\n", Files.readString(folder.resolve("book.txt")));
		assertEquals("book.txt", MainFrame.currentTool.lastFileRead);
		edt(() -> {
			assertEquals("yyyy-MM-dd", wizard.dateFormatField.getText());
			wizard.continueButton.doClick();
			// The brackets of day[utc] become underscores.
			assertEquals("day_utc_", wizard.fieldNames.get(1).getText());
		});
	}
}
