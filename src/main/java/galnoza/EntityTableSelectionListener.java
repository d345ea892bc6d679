/*
 * Reacts to a choice in the entities table. The entity name in column 0 of the chosen row becomes
 * the frame's entityName, and then the AddRemoveEntityAction clears the membership table and
 * refills it for that name.
 */
package galnoza;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * When an entity is selected, shows the entities groups it is in.
 */
public final class EntityTableSelectionListener implements ListSelectionListener {
  private final AddRemoveEntityAction action;
  private final TableModel membershipModel;
  private final TableModel entitiesModel;

  protected EntityTableSelectionListener(final AddRemoveEntityAction action, final TableModel membershipModel,
      final TableModel entitiesModel) {
    this.action = action;
    this.membershipModel = membershipModel;
    this.entitiesModel = entitiesModel;
  }

  @Override
  public final void valueChanged(final ListSelectionEvent event) {
    int row = ((ListSelectionModel) event.getSource()).getMinSelectionIndex();
    // Skips events while the selection is still moving, and an emptied selection (index -1), so
    // the reload runs once for each settled choice.
    if (event.getValueIsAdjusting() || row < 0) {
      return;
    }
    action.mainFrame.entityName = entitiesModel.getValueAt(row, 0).toString();
    action.clearSelections(membershipModel);
    action.loadMembership(membershipModel, action.mainFrame.entityName);
  }
}
