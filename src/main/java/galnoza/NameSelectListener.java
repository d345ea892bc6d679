/*
 * Rebuilds the main window's list and button panels into the form for naming an EtlTool. It first
 * stores the chosen script mode on MainFrame.currentTool, adding the text of scriptModeField when
 * that text is non-empty, and turns script creation off when the mode contains "none". Text fields
 * already held by the owner are reused, so their contents survive a redisplay. The listeners on
 * the name field, confirm button and save button are swapped rather than added, so repeated calls
 * do not stack handlers. The save button starts disabled at this step.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class NameSelectListener implements ActionListener {
	private MainFrame owner;

	protected NameSelectListener(final MainFrame owner) {
    		this.owner = owner;
    	}

    
    @Override
    public final void actionPerformed(final ActionEvent evt) {
        
    	JLabel label;
    	// a way to keep the selected script mode
    	owner.frame.setTitle("EtlTool name");
        // The mode and extra text are joined with '-', so mode m and text 5 give "m-5".
        String tmpScriptCreationMode = owner.scriptModeCombo.getSelectedItem().toString();
        if (owner.scriptModeField!=null && owner.scriptModeField.getText() != null && !"".equals(owner.scriptModeField.getText())) {
        	tmpScriptCreationMode= tmpScriptCreationMode.concat("-").concat(owner.scriptModeField.getText());
        }
        MainFrame.currentTool.scriptCreationMode= tmpScriptCreationMode;

        // Any mode containing the substring none disables script creation, including joined values
        // such as "none-5".
        if (tmpScriptCreationMode != null && !"".equals(tmpScriptCreationMode) &&
        		!tmpScriptCreationMode.contains("none")) {
        	MainFrame.currentTool.scriptCreationUse=true;
        }
        else MainFrame.currentTool.scriptCreationUse=false;
        
        
	EtlRun.log(0, tmpScriptCreationMode);
        // The list panel is cleared and reset to a 4x2 grid before the name row and the
        // credentials row are added.
        owner.listPanel.removeAll();
        owner.listLayout.setRows(4);
        owner.listLayout.setColumns(2);
        owner.listPanel.setLayout(owner.listLayout);
        label = new JLabel("Name of EtlTool:");
        label.setFont(owner.labelFont);
        label.setForeground(Color.BLACK);
        owner.listPanel.add(label);
       
        // Created only on the first call; later calls keep the same field and whatever was typed
        // in it.
        if (owner.nameField== null){
        owner.nameField = new JTextField("");
        }
        // Shown again, the name field keeps one validator.
        for (ActionListener validator : owner.nameField.getActionListeners()) {
        	owner.nameField.removeActionListener(validator);
        }
        owner.nameField.addActionListener(new TableNameValidator(owner));
        owner.nameField.setFont(owner.labelFont);
        owner.nameField.setForeground(Color.BLUE);
        owner.listPanel.add(owner.nameField);
        owner.listPanel.add(new JLabel(""));
        owner.listPanel.add(new JLabel("Press enter above to validate EtlTool name and continue"));
        
        
        final JPanel tempPanel= new JPanel();
        final GridLayout tempGrid = new GridLayout();
        tempGrid.setColumns(3);
        tempGrid.setRows(1);
        tempPanel.setLayout(tempGrid);
        label = new JLabel("Specifiy database url/user/password if needed:");
        owner.listPanel.add(label);
        // The url, user and password fields are each created once and placed side by side in a 1x3
        // subpanel.
        if (owner.urlField==null) {
        owner.urlField = new JTextField("");
        owner.urlField.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
        }
        if (owner.userField==null) {
        owner.userField = new JTextField("");
        owner.userField.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
        }
        if (owner.passwordField==null) {
        owner.passwordField = new JTextField("");
        owner.passwordField.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
        }
        tempPanel.add(owner.urlField);
        tempPanel.add(owner.userField);
        tempPanel.add(owner.passwordField);
        owner.listPanel.add(tempPanel);

        owner.listPanel.add(new JLabel(""));
        owner.messageLabel.setText("");
        owner.listPanel.add(owner.messageLabel);

        owner.buttonPanel.removeAll();
        owner.buttonLayout.setRows(1);
        owner.buttonLayout.setColumns(4);
        owner.buttonPanel.setLayout(owner.buttonLayout);
        // The stored listener is removed before a new one is made, so only one
        // ConfirmButtonListener is attached however often this runs; the save button is handled
        // the same way below.
        owner.confirmButton.removeActionListener(owner.confirmListener);
        owner.confirmListener = new ConfirmButtonListener(owner);
        owner.confirmButton.addActionListener(owner.confirmListener);
        owner.confirmButton.setPreferredSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
        owner.confirmButton.setSize(new Dimension(MainFrame.BUTTON_WIDTH, MainFrame.BUTTON_HEIGHT));
        owner.confirmButton.setFont(owner.labelFont);
        owner.confirmButton.setForeground(Color.BLUE);
        owner.buttonPanel.add(owner.confirmButton);
        owner.buttonPanel.add(new JLabel(""));
        owner.infoLabel.setText("After setting name:");
        owner.infoLabel.setFont(owner.labelFont);
        owner.infoLabel.setForeground(Color.BLACK);
        owner.buttonPanel.add(owner.infoLabel);
        owner.saveButton.removeActionListener(owner.saveListener);
        owner.saveListener = new RunScriptListener(owner);
        owner.saveButton.addActionListener(owner.saveListener);
        owner.saveButton.setText("Save parameters");
        owner.saveButton.setFont(owner.labelFont);
        owner.saveButton.setForeground(Color.BLUE);
        owner.saveButton.setEnabled(false);
        owner.buttonPanel.add(owner.saveButton);
        owner.storeFields();
        EtlRun.log(1, "We can set the EtlTool name now");
        // Showing the frame again displays the rebuilt panels.
        owner.frame.setVisible(true);
            
    }
    
      
}
