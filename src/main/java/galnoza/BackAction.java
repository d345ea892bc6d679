package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Back from the entities groups screens to the first screen.
 */
public final class BackAction implements ActionListener {
	private MainFrame mainFrame;

	protected BackAction(final MainFrame frame) {
		mainFrame = frame;
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		mainFrame.showFirstScreen();
	}
}
