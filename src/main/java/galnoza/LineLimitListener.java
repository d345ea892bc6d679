/*
 * Reads the every-X-lines and batch fields and stores each non-empty, parsable value on the
 * current tool. A blank field leaves its setting unchanged, and any value that cannot be parsed
 * disables the validate button with a red message.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class LineLimitListener implements ActionListener {
	private MainFrame panel;

	protected LineLimitListener(final MainFrame p) {
		panel = p;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		int value;
		String error = null;

		// X lines
		if (panel.everyXField.getText() != null && !"".equals(panel.everyXField.getText())) {
			try {
				value = Integer.valueOf(panel.everyXField.getText());
				MainFrame.currentTool.everyXLines = value;
			} catch (NumberFormatException e) {
				error = "invalid number";
				// Logged only when debugging is enabled at level 2 or higher.
				EtlRun.log(2, "X lines error: ", error);
			}
		}

		// Batch mode
		if (panel.batchField.getText() != null && !"".equals(panel.batchField.getText())) {
			try {
				value = Integer.valueOf(panel.batchField.getText());
				MainFrame.currentTool.batchLines = value;
			} catch (NumberFormatException e) {
				error = "invalid number";
				EtlRun.log(2, "Batch lines error: ", error);
			}
		}

		// A good value is kept even when the other field fails: every-X "5" with batch "abc"
		// stores 5 yet still disables validation.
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
