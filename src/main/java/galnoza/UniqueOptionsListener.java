/*
 * Rebuilds the owner's shared list and button panels into a screen that asks whether data lines
 * are unique, how often to read a line and how many lines go in each batch save. The combo box,
 * the two text fields and the message label live on the owner. Each is created only on the first
 * visit, so typed values and attached listeners carry over when the screen is shown again. The
 * confirm and continue buttons get fresh handlers, and the previous ones are removed first.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public final class UniqueOptionsListener
implements ActionListener {
    protected UniqueOptionsListener(MainFrame toolpane) {
        this.owner = toolpane;
    }

    private MainFrame owner;

    @Override
    public final void actionPerformed(ActionEvent event) {
        String[] uniqueArray = {"yes", "no"};
        this.owner.frame.setTitle("Unique data, read every x lines, save after every x lines");
        // The previous loader is dropped before this screen is built.
        EtlTool.loader = null;
        // The selected mode is stored as its display text.
        MainFrame.currentTool.scriptCreationMode = this.owner.scriptModeCombo.getSelectedItem().toString();
        // Clearing first is needed because the grid is sized for exactly the components added
        // below; leftovers from the previous screen would upset the layout.
        this.owner.listPanel.removeAll();

        // Three rows by two columns hold three label and input pairs, filled left to right in the
        // order they are added.
        this.owner.listLayout.setRows(3);
        this.owner.listLayout.setColumns(2);
        this.owner.listPanel.setLayout(this.owner.listLayout);

        JLabel creationLabel = new JLabel("Are data lines unique:");
        creationLabel.setFont(this.owner.labelFont);
        creationLabel.setForeground(Color.BLACK);
        this.owner.listPanel.add(creationLabel);
        // On later visits the existing combo is re-added, so the earlier yes/no choice is kept.
        if (this.owner.uniqueCombo == null) {
            this.owner.uniqueCombo = new JComboBox<String>(uniqueArray);
        }
        this.owner.uniqueCombo.setFont(this.owner.labelFont);
        this.owner.uniqueCombo.setForeground(Color.BLUE);
        this.owner.listPanel.add(this.owner.uniqueCombo);

        creationLabel = new JLabel("Read line every x lines:");
        creationLabel.setFont(this.owner.labelFont);
        creationLabel.setForeground(Color.BLACK);
        this.owner.listPanel.add(creationLabel);
        if (this.owner.everyXField == null) {
            this.owner.everyXField = new JTextField("");
            // The listener is attached only when the field is created, so repeated visits don't
            // stack extra LineLimitListeners on it.
            LineLimitListener listener = new LineLimitListener(this.owner);
            this.owner.everyXField.addActionListener(listener);
        }
        this.owner.everyXField.setFont(this.owner.labelFont);
        this.owner.everyXField.setForeground(Color.BLUE);
        this.owner.listPanel.add(this.owner.everyXField);

        creationLabel = new JLabel("Batch saves after x lines:");
        creationLabel.setFont(this.owner.labelFont);
        creationLabel.setForeground(Color.BLACK);
        this.owner.listPanel.add(creationLabel);
        if (this.owner.batchField == null) {
            this.owner.batchField = new JTextField("");
            LineLimitListener listener = new LineLimitListener(this.owner);
            this.owner.batchField.addActionListener(listener);
        }
        this.owner.batchField.setFont(this.owner.labelFont);
        this.owner.batchField.setForeground(Color.BLUE);
        this.owner.listPanel.add(this.owner.batchField);

        this.owner.buttonPanel.removeAll();
        // Two rows by four columns give eight cells, filled in add order. Row one holds a blank, a
        // blank, the message label and a blank; row two holds the confirm button, a blank, the
        // info label and the continue button.
        this.owner.buttonLayout.setRows(2);
        this.owner.buttonLayout.setColumns(4);
        this.owner.buttonPanel.setLayout(this.owner.buttonLayout);

        creationLabel = new JLabel("");
        this.owner.buttonPanel.add(creationLabel);
        creationLabel = new JLabel("");
        this.owner.buttonPanel.add(creationLabel);

        // spot for warnings / errors
        if (this.owner.messageLabel == null) {
            this.owner.messageLabel = new JLabel("");
        }
        // The old message is cleared so an error from an earlier step doesn't show here.
        this.owner.messageLabel.setText("");
        this.owner.messageLabel.setForeground(Color.RED);
        this.owner.buttonPanel.add(this.owner.messageLabel);
        
        creationLabel = new JLabel("");
        this.owner.buttonPanel.add(creationLabel);

        // The old action is removed before the new one is added, so a single click runs exactly
        // one FloatPrecisionAction.
        this.owner.confirmButton.removeActionListener(this.owner.floatPrecisionAction);
        this.owner.floatPrecisionAction = new FloatPrecisionAction(this.owner);
        this.owner.confirmButton.addActionListener(this.owner.floatPrecisionAction);
        this.owner.confirmButton.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
        this.owner.confirmButton.setSize(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT);
        this.owner.confirmButton.setFont(this.owner.labelFont);
        this.owner.confirmButton.setForeground(Color.BLUE);
        this.owner.buttonPanel.add(this.owner.confirmButton);

        creationLabel = new JLabel("");
        this.owner.buttonPanel.add(creationLabel);
        
        this.owner.infoLabel.setText("After information about lines:");
        this.owner.infoLabel.setFont(this.owner.labelFont);
        this.owner.infoLabel.setForeground(Color.BLACK);
        this.owner.buttonPanel.add(this.owner.infoLabel);

        // The previous listener is swapped out the same way, so Continue triggers only one
        // ConfirmButtonListener.
        this.owner.continueButton.removeActionListener(this.owner.confirmListener);
        this.owner.confirmListener = new ConfirmButtonListener(this.owner);
        this.owner.continueButton.addActionListener(this.owner.confirmListener);
        this.owner.continueButton.setText("Continue");
        this.owner.continueButton.setFont(this.owner.labelFont);
        this.owner.continueButton.setForeground(Color.BLUE);
        this.owner.continueButton.setEnabled(true);
        this.owner.buttonPanel.add(this.owner.continueButton);

        // The frame is shown again once the rebuilt panels are in place.
        this.owner.frame.setVisible(true);
    }
}
