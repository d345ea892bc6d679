/*
 * Rebuilds the frame as the float precision step. The list area becomes a one-row grid with a
 * label and a precision combo box. The button row holds apply, a blank cell, an info label and
 * continue. Apply is rewired to PrecisionApplyListener and continue to UniqueOptionsListener, and
 * the frame is shown again so the new components appear.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public final class FloatPrecisionAction implements ActionListener {
	private MainFrame panel;

	protected FloatPrecisionAction(final MainFrame p) {
		panel = p;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		// The choices are "none" followed by 1 to 6, seven entries in all.
		String[] precisions = { "none", "1", "2", "3", "4", "5", "6" };
		JLabel label;

		// Refresh
		panel.frame.setTitle("Float precision");
		panel.listPanel.removeAll();
		panel.listLayout.setRows(1);
		panel.listLayout.setColumns(2);
		panel.listPanel.setLayout(panel.listLayout);

		label = new JLabel("Float precision in part formula:");
		label.setFont(panel.textFont);
		label.setForeground(Color.BLACK);
		panel.listPanel.add(label);

		// The combo box is created only once, so returning to this step keeps the earlier
		// selection.
		if (panel.precisionBox == null) {
			panel.precisionBox = new JComboBox<String>(precisions);
		}
		panel.precisionBox.setFont(panel.textFont);
		panel.precisionBox.setForeground(Color.BLUE);
		panel.listPanel.add(panel.precisionBox);

		panel.buttonPanel.removeAll();
		panel.buttonLayout.setRows(1);
		panel.buttonLayout.setColumns(4);
		panel.buttonPanel.setLayout(panel.buttonLayout);

		// Apply button
		panel.applyButton.removeActionListener(panel.applyListener);
		panel.applyListener = new PrecisionApplyListener(panel);
		panel.applyButton.addActionListener(panel.applyListener);
		panel.applyButton.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH,
				MainFrame.BUTTON_HEIGHT));
		panel.applyButton.setSize(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT);
		panel.applyButton.setFont(panel.textFont);
		panel.applyButton.setForeground(Color.BLUE);
		panel.buttonPanel.add(panel.applyButton);
		// The empty label fills the second of the four grid cells.
		panel.buttonPanel.add(new JLabel());

		// Float precision on part
		panel.infoLabel.setText("After setting float precision:");
		panel.infoLabel.setFont(panel.textFont);
		panel.infoLabel.setForeground(Color.BLACK);
		panel.buttonPanel.add(panel.infoLabel);

		// Continue button
		panel.continueButton.removeActionListener(panel.confirmListener);
		panel.confirmListener = new UniqueOptionsListener(panel);
		panel.continueButton.addActionListener(panel.confirmListener);
		panel.continueButton.setText("Continue");
		panel.continueButton.setFont(panel.textFont);
		panel.continueButton.setForeground(Color.BLUE);
		panel.continueButton.setEnabled(true);
		panel.buttonPanel.add(panel.continueButton);

		// Display modifications in frame
		panel.frame.setVisible(true);
	}

}
