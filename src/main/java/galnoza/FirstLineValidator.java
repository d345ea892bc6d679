/*
 * Checks the first-line field when it fires. A parsable integer is stored on the current tool and
 * enables the validate button; anything else disables the button with a red message. Unlike the
 * confirm listener, it never moves the wizard forward.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class FirstLineValidator implements ActionListener {
	private MainFrame panel;

	protected FirstLineValidator(final MainFrame p) {
		panel = p;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		int value;
		String error = null;

		try {
			// Any int is accepted, including zero or a negative value such as -3.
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
		} else {
			panel.getValidateButton().setEnabled(true);
			panel.messageLabel.setText("");
		}
	}
}
