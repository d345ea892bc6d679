package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;

/**
 * When the field type of the row referenced by index changes, change
 * the operator and operand fields of the same row accordingly.
 * 
 */
public final class OperatorChangeListener implements ActionListener {

	/**
	 * Position of this row in the panel's per-row lists; setOperands also uses it as the field
	 * number.
	 */
	private int index;
	private MainFrame panel;
	
	/**
	 * Public constructor.
	 * @param frame The frame holding the rows
	 * @param i The index of the row where this listener is applied
	 */
	public OperatorChangeListener(final MainFrame frame, final int i) {
		panel = frame;
		this.index = i;
	}

	/**
	 * Refill the operands of the row and reset its operator and operand.
	 * 
	 * @param fieldNumber The fieldNumber to check
	 */
	private void setOperands(final int fieldNumber) {
		// When there are no operand boxes, or none for this row, the operator and operand keep
		// their current values.
		if (panel.operandBoxes == null) {
			return;
		}

		if (panel.operandBoxes.get(index) == null) {
			return;
		}

		panel.operandBoxes.get(index).removeAllItems();

		// The operand list must not be empty, because index 0 is selected below.
		for (String item : panel.getOperands(fieldNumber)) {
			panel.operandBoxes.get(index).addItem(item);
		}
		// Operator, operand box and operand text are all reset, so no choice made for the previous
		// type survives.
		panel.operatorCombos.get(index).setSelectedIndex(0);
		panel.operandBoxes.get(index).setSelectedIndex(0);
		panel.operandFields.get(index).setText("none");
	}

	/**
	 * Check if value is used in other row than index-nth row.
	 * 
	 * @param value The string to search
	 * @param items A list of JComboBox
	 * @param position The position to exclude from search
	 * @return true if value is contained anywhere but the index-nth row
	 */
	private static boolean isValueUsedElsewhere(final String value,
			final List<JComboBox<String>> items,
			final int position) {
		int i = 0;
		int len = items.size();

		for (i = 0; i < len; i++) {
			// Every box must have a selection; items are compared by their text.
			if (i != position && items.get(i).getSelectedItem()
					.toString().equals(value)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Handles a change of the field type of the row.
	 * @param evt Not used
	 */
	@Override
	public final void actionPerformed(final ActionEvent evt) {
		int changedValue;

		// Operands are reloaded before the type checks, so the row is cleared even when the new
		// type is rejected.
		setOperands(index);

		// Adjust the operator to the field type
		if (panel.roleCombos.get(index) != null) {
			changedValue = panel.roleCombos.get(index).getSelectedIndex();
			// Index 2 is checked against the text entity and index 3 against date; a second row
			// with either type falls back to index 1.
			if (changedValue == 0) {
				panel.operatorCombos.get(index).setSelectedIndex(0);
			}
			EtlRun.log(1, "A field not used has no operator nor operand");

			if (changedValue == 2) {
				if (isValueUsedElsewhere("entity", panel.roleCombos, index)) {
					EtlRun.log(1, "There is already an entity");
					panel.roleCombos.get(index).setSelectedIndex(1);
				} else {
					panel.operatorCombos.get(index).setSelectedIndex(0);
				}
			}

			if (changedValue == 3) {
				if (isValueUsedElsewhere("date", panel.roleCombos, index)) {
					EtlRun.log(1, "There is already a date");
					panel.roleCombos.get(index).setSelectedIndex(1);
				} else {
					// A date row starts on operator 0, none, as an accepted entity row does.
					panel.operatorCombos.get(index).setSelectedIndex(0);
				}
			}

			// Validation is recomputed after every change, including a fallback to index 1.
			panel.getValidateButton().setEnabled(panel.areFieldsValid());
		}
	}
}
