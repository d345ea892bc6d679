package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 * The script creation step: keeps the unique-lines choice, then asks for the script mode and the
 * script's table name; Continue goes on to the EtlTool name.
 */
public final class ConfirmButtonListener implements ActionListener {
	private MainFrame owner;

	protected ConfirmButtonListener(final MainFrame owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		EtlTool.setUniqueIndex("yes".equals(owner.uniqueCombo.getSelectedItem()));
		owner.confirmButton.removeActionListener(owner.floatPrecisionAction);
		owner.frame.setTitle("Script creation");
		owner.clearPanels(2, 2, 1, 3);
		owner.listPanel.add(new JLabel("Script creation mode:"));
		owner.listPanel.add(owner.scriptModeCombo);
		owner.listPanel.add(new JLabel("Script table name:"));
		owner.scriptModeField.setEnabled(owner.isToggleEnabled());
		owner.listPanel.add(owner.scriptModeField);

		owner.buttonPanel.add(new JLabel(""));
		owner.infoLabel.setText("After setting the script mode:");
		owner.buttonPanel.add(owner.infoLabel);
		// Coming back from the name step, the listener this step put on Continue is held by no
		// field any more (the name step keeps its own confirm listener there), so all go.
		for (ActionListener listener : owner.continueButton.getActionListeners()) {
			owner.continueButton.removeActionListener(listener);
		}
		owner.confirmButton.removeActionListener(owner.confirmListener);
		owner.confirmListener = new NameSelectListener(owner);
		owner.continueButton.addActionListener(owner.confirmListener);
		owner.continueButton.setEnabled(true);
		owner.buttonPanel.add(owner.continueButton);
		owner.frame.setVisible(true);
	}
}
