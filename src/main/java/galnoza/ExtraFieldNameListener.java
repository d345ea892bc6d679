/*
 * Validates the extra field name typed in the frame. An empty entry is ignored; an invalid
 * identifier, or a name equal to an existing field label, shows a red message. The continue button
 * is enabled only when both checks pass.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ExtraFieldNameListener implements ActionListener {
	private MainFrame panel;

	protected ExtraFieldNameListener(final MainFrame p) {
		panel = p;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		boolean accept = true;
		int i = 0;

		// Returns before touching the button, so an empty field keeps the button's previous
		// enabled state.
		if (panel.extraFieldName.getText() == null || "".equals(panel.extraFieldName.getText())) {
			return;
		}

		// Is name conform
		if (!DatabaseHelper.isValidIdentifier(panel.extraFieldName.getText())) {
			accept = false;
			panel.messageLabel.setText("The field name " + panel.extraFieldName.getText()
					+ " is not valid");
			panel.messageLabel.setForeground(Color.RED);
		}

		// Already exists
		while (accept == true && i < panel.fieldNames.size()) {
			// The comparison is exact and case-sensitive.
			if (panel.fieldNames.get(i).getText().equals(panel.extraFieldName.getText())) {
				accept = false;
				panel.messageLabel.setText("This field name already exists");
				panel.messageLabel.setForeground(Color.RED);
			}
			i++;
		}

		if (accept == true) {
			panel.messageLabel.setText("Press enter to validate extra field name");
			panel.messageLabel.setForeground(Color.BLACK);
		}
		panel.continueButton.setEnabled(accept);
	}

}
