/*
 * Copies the text of the precision combo's chosen item into the wizard's tool and logs it. The
 * combo is read at click time, so precisionBox must already exist then.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stores the chosen float precision in the wizard's tool.
 */
public final class PrecisionApplyListener implements ActionListener {
	private MainFrame panel;

	protected PrecisionApplyListener(final MainFrame p) {
		panel = p;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		MainFrame.currentTool.floatPrecision = panel.precisionBox.getSelectedItem().toString();
		EtlRun.log(1, "Float precision: ", MainFrame.currentTool.floatPrecision);
	}
}
