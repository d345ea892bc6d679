package galnoza;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * When an entities group row is selected, checks or unchecks it.
 */
public final class MembershipSelectionListener implements ListSelectionListener {
  private final AddRemoveEntityAction action;
  private final TableModel model;

  protected MembershipSelectionListener(final AddRemoveEntityAction action, final TableModel model) {
    this.action = action;
    this.model = model;
  }

  @Override
  public final void valueChanged(final ListSelectionEvent event) {
    ListSelectionModel selection = (ListSelectionModel) event.getSource();
    int row = selection.getMinSelectionIndex();
    if (event.getValueIsAdjusting() || row < 0) {
      return;
    }
    action.toggleCell(model, row, 1);
    // Cleared, so that selecting the same row again toggles it back.
    selection.clearSelection();
  }
}
