/*
 * Turns a click on Create into one new row of entities_groups. The typed name is trimmed and
 * checked, a connection is opened through DatabaseHelper and a single insert runs. Only a
 * successful insert rebuilds the create screen through CreateGroupAction, so its lists show the
 * new name. On an empty name, a missing connection or a failed insert, the message label says why
 * and the screen stays as it is.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Inserts the typed name as a new entities group, then shows the create screen again.
 */
public final class CreateGroupButtonAction implements ActionListener {
	private MainFrame mainFrame;

	protected CreateGroupButtonAction(final MainFrame frame) {
		mainFrame = frame;
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		String groupName = mainFrame.nameField.getText().trim();
		// A name of only spaces trims to "" and stops here too.
		if ("".equals(groupName)) {
			mainFrame.messageLabel.setText("Type the name of the entities group");
			return;
		}
		Connection connection = DatabaseHelper.openConnection(MainFrame.currentTool);
		if (connection == null) {
			mainFrame.messageLabel.setText("Can not open a connection to database");
			return;
		}
		PreparedStatement statement = null;
		boolean created = false;
		try {
			// On Postgres the id comes from nextKeyValue and is written explicitly; the other
			// branch names only the group name column.
			if (DatabaseHelper.usePostgres) {
				int groupId = DatabaseHelper.nextKeyValue("entities_groups", "entities_group_id", connection);
				statement = connection.prepareStatement(
						"INSERT INTO entities_groups(entities_group_id, entities_group_name) VALUES(?, ?)");
				statement.setInt(1, groupId);
				statement.setString(2, groupName);
			} else {
				statement = connection.prepareStatement("INSERT INTO entities_groups(entities_group_name) VALUES(?)");
				statement.setString(1, groupName);
			}
			statement.executeUpdate();
			created = true;
		} catch (SQLException e) {
			// Every SQLException ends here, a name already in the table included; created stays
			// false, so the screen is not rebuilt.
			mainFrame.messageLabel.setText("Entities group " + groupName + " can not be created: does it exist already?");
			EtlRun.log(0, e.getMessage());
		} finally {
			// Runs on success and on failure alike; the statement may still be null if
			// prepareStatement threw.
			DatabaseHelper.closeStatement(statement);
			DatabaseHelper.closeConnection(connection);
		}
		if (created) {
			new CreateGroupAction(mainFrame).actionPerformed(event);
		}
	}
}
