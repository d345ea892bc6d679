/*
 * Drives the entities groups screens with real button clicks on the Swing thread (edt), against
 * both Postgres and MySQL, and then checks the database through Db queries. Each test writes the
 * configuration file, drops the tables, loads a CSV of three entities through EtlTool.load and
 * opens the wizard. Rows 0, 1 and 2 of the entity table are then taken to be alice, bob and carol.
 */
package galnoza;

import static galnoza.Screens.button;
import static galnoza.Screens.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTable;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The entities groups screens, opened from the wizard's first screen. */
class GroupsTest extends ScreenTest {
	/** Loads alice, bob and carol, then opens the wizard's first screen on their file. */
	private MainFrame loadedFirstScreen(final String url) throws Exception {
		Db.writeConfig(url);
		Db.reset(url, "grouped");
		Path csv = dir.resolve("a.csv");
		// A header line plus three data lines, fields separated by ';', matching the three fields
		// of the control file.
		Files.writeString(csv, "name;day;amount\nalice;2024-01-01;1\nbob;2024-01-02;2\ncarol;2024-01-03;3\n");
		EtlTool.load(Db.control(dir, url, "grouped", "", "name|entity|none|none|text", "day|date|none|none|date",
				"amount|yes|none|none|numeric").toString());
		return Screens.openWizard(csv);
	}

	private static List<String> groupsOf(final String url, final String entity) throws Exception {
		// The entity name is put straight into the SQL; the tests pass only fixed names.
		return Db.column(url, "SELECT g.entities_group_name FROM entities_to_groups t JOIN entities_groups g"
				+ " ON g.entities_group_id = t.entities_group_id JOIN entities e ON e.entity_id = t.entity_id"
				+ " WHERE e.entity_name = '" + entity + "' ORDER BY 1");
	}

	@ParameterizedTest
	@ValueSource(strings = { "pg", "my" })
	void createsGroupsListedByTheirNamesRange(final String database) throws Exception {
		String url = "pg".equals(database) ? Db.PG_URL : Db.MY_URL;
		MainFrame wizard = loadedFirstScreen(url);
		List<List<Object>> lists = new ArrayList<>();
		edt(() -> {
			button(wizard.frame, "Create an entities group").doClick();
			// north, south and 2024 are created, while the second north and the empty name fail.
			// The message asserted next comes from the empty name, the last click.
			for (String name : new String[] { "north", "south", "2024", "north", "" }) {
				wizard.nameField.setText(name);
				button(wizard.frame, "Create").doClick();
			}
			assertEquals("Type the name of the entities group", wizard.messageLabel.getText());
			// Read after the last click: the expected lists leave the first empty and put each
			// created name in a list of its own.
			for (JList<?> list : Screens.all(wizard.listPanel, JList.class)) {
				List<Object> names = new ArrayList<>();
				for (int i = 0; i < list.getModel().getSize(); i++) {
					names.add(list.getModel().getElementAt(i));
				}
				lists.add(names);
			}
			// Creating north a third time must fail with the message from the insert's catch
			// branch.
			wizard.nameField.setText("north");
			button(wizard.frame, "Create").doClick();
			assertTrue(wizard.messageLabel.getText().contains("north can not be created"));
			// Back must bring back the first screen, recognised by its first-line field.
			button(wizard.frame, "Back").doClick();
			assertTrue(List.of(wizard.listPanel.getComponents()).contains(wizard.firstLineField));
		});
		assertEquals(List.of(List.of(), List.of("north"), List.of("south"), List.of("2024")), lists);
		assertEquals(List.of("2024", "north", "south"),
				Db.column(url, "SELECT entities_group_name FROM entities_groups ORDER BY 1"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "pg", "my" })
	void savesTheGroupsCheckedForTheSelectedEntity(final String database) throws Exception {
		String url = "pg".equals(database) ? Db.PG_URL : Db.MY_URL;
		MainFrame wizard = loadedFirstScreen(url);
		// The two groups get explicit ids 1 and 2, and ascending name order makes north row 0 and
		// south row 1 of the membership table.
		Db.execute(url, "INSERT INTO entities_groups VALUES (1, 'north'), (2, 'south')");
		edt(() -> {
			button(wizard.frame, "Add/Remove entity").doClick();
			List<JTable> tables = Screens.all(wizard.listPanel, JTable.class);
			// Selects bob, then selects membership rows 0 and 1; each selection toggles its check
			// box and is cleared again, so both end checked before the save.
			tables.get(0).setRowSelectionInterval(1, 1);
			tables.get(1).setRowSelectionInterval(0, 0);
			tables.get(1).setRowSelectionInterval(1, 1);
			button(wizard.frame, "Add/Remove").doClick();
		});
		assertEquals(List.of("north", "south"), groupsOf(url, "bob"));
		edt(() -> {
			// After the save both flags read true, and a second save with nothing changed must
			// leave bob's two groups as they were.
			assertEquals(List.of(true, true), List.of(wizard.entityGroups[0][1], wizard.entityGroups[1][1]));
			button(wizard.frame, "Add/Remove").doClick();
		});
		assertEquals(List.of("north", "south"), groupsOf(url, "bob"));
		edt(() -> {
			List<JTable> tables = Screens.all(wizard.listPanel, JTable.class);
			// Choosing alice must show no groups and choosing bob again must reload both as
			// checked. Unchecking south and saving then leaves bob in north only.
			tables.get(0).setRowSelectionInterval(0, 0);
			assertEquals(List.of(false, false), List.of(wizard.entityGroups[0][1], wizard.entityGroups[1][1]));
			tables.get(0).setRowSelectionInterval(1, 1);
			assertEquals(List.of(true, true), List.of(wizard.entityGroups[0][1], wizard.entityGroups[1][1]));
			tables.get(1).setRowSelectionInterval(1, 1);
			button(wizard.frame, "Add/Remove").doClick();
		});
		assertEquals(List.of("north"), groupsOf(url, "bob"));
		assertEquals(List.of(), groupsOf(url, "alice"));

		// A group removed since the screen was shown is not saved, and the screen says so.
		Db.execute(url, "DELETE FROM entities_groups WHERE entities_group_name = 'south'");
		// south is already gone from the database but is still listed, so checking it for carol
		// and saving must fail with the message asserted below.
		edt(() -> {
			List<JTable> tables = Screens.all(wizard.listPanel, JTable.class);
			tables.get(0).setRowSelectionInterval(2, 2);
			tables.get(1).setRowSelectionInterval(1, 1);
			button(wizard.frame, "Add/Remove").doClick();
			assertEquals("carol can not be added to south", wizard.messageLabel.getText());
		});
	}
}
