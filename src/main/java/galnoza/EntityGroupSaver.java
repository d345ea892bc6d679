/*
 * Saves the group memberships chosen for one entity when an action fires. It first deletes every
 * row of entities_to_groups for the entity named in the frame. It then inserts one row for each
 * group whose selection column is true, looking up both ids by name. Inserts run only after the
 * delete has succeeded, and the names of groups whose insert failed are collected for the status
 * message. The frame is refreshed in every case before the message is set.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class EntityGroupSaver implements ActionListener {
	private MainFrame panel;

	protected EntityGroupSaver(final MainFrame p) {
		panel = p;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		Connection connection = null;
		PreparedStatement statement = null;
		PreparedStatement insertStatement;
		// The following query deletes all entity groups for one entity
		String query = "DELETE FROM entities_to_groups "
				+ "WHERE entity_id=(SELECT entity_id FROM entities "
				+ "WHERE entity_name=?);";
		String subQuery;
		// Each row of entityGroups holds the group name in column 0 and a Boolean selection in
		// column 1; the selection is unboxed, so it must not be null.
		int numberOfGroups = panel.entityGroups.length;
		int i = 0;
		// Stays false when the connection, the statement or the delete does not succeed, which
		// both skips every insert and selects the failure message.
		boolean deleted = false;
		String notAdded = "";

		// Create a new connection
		connection = DatabaseHelper.openConnection(MainFrame.currentTool);
		if (connection != null) {
			// Create a new statement
			try {
				statement = connection.prepareStatement(query);
			} catch (SQLException e) {
				System.out.print("");
			}
			if (statement != null) {
				try {
					statement.setString(1, panel.entityName);
					statement.executeUpdate();
					deleted = true;
				} catch (SQLException e) {
					System.out.print("");
				}
				// Create query to insert in the group, once the old memberships are deleted
				for (i = 0; deleted && i < numberOfGroups; i++) {
					if ((Boolean) panel.entityGroups[i][1]) {
						// Add new query
						subQuery = "INSERT INTO entities_to_groups("
								+ "entities_group_id,entity_id) VALUES("
								+ "(SELECT entities_group_id "
								+ "FROM entities_groups "
								+ "WHERE entities_group_name=?),"
								+ "(SELECT entity_id FROM entities "
								+ "WHERE entity_name=?));";
						// Save to database
						EtlRun.log(0, subQuery);
						insertStatement = null;
						try {
							insertStatement = connection.prepareStatement(subQuery);
							insertStatement.setString(1, panel.entityGroups[i][0].toString());
							insertStatement.setString(2, panel.entityName);
							insertStatement.executeUpdate();
						} catch (SQLException e) {
							System.out.print("");
							// Each failed name is appended with a leading space, so groups A and C
							// failing give " A C" and the message "X can not be added to A C".
							notAdded += " " + panel.entityGroups[i][0];
						}
						DatabaseHelper.closeStatement(insertStatement);
					}
				}
			}
			// Close connection
			DatabaseHelper.closeStatement(statement);
			DatabaseHelper.closeConnection(connection);
		}

		// Refresh entities frame, then say what was not saved
		panel.refreshEntities();
		if (!deleted) {
			panel.messageLabel.setText("The entities groups of " + panel.entityName + " can not be saved");
		} else if (!"".equals(notAdded)) {
			panel.messageLabel.setText(panel.entityName + " can not be added to" + notAdded);
		}
	}
}
