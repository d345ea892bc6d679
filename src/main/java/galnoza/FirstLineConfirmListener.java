/*
 * Confirms the first line to read: the number parsed from the field is stored on the current tool,
 * the header of the last file read is read again, field types are guessed and the wizard moves on.
 * Text that cannot be parsed disables validation, shows a red message and stays on this step.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class FirstLineConfirmListener implements ActionListener {
	private MainFrame panel;

	protected FirstLineConfirmListener(final MainFrame p) {
		panel = p;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		int value;
		String error = null;

		try {
			value = Integer.parseInt(panel.firstLineField.getText());
			MainFrame.currentTool.firstLineToRead = value;
			EtlRun.log(0, "First line to read: ", value);
		} catch (NumberFormatException e) {
			error = "invalid number";
		}

		if (error != null && error.contains("invalid number")) {
			panel.getValidateButton().setEnabled(false);
			panel.messageLabel.setText(error);
			panel.messageLabel.setFont(panel.textFont);
			panel.messageLabel.setForeground(Color.RED);
			return;
		}

		MainFrame.currentTool.readHeader(MainFrame.currentTool.lastFileRead);
		MainFrame.currentTool.guessFieldTypes();

		panel.showNextStep();
	}
}
