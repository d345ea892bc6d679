/*
 * Copies the owning frame's toggle-enabled flag onto its toggle target's enabled state each time
 * an action fires.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class EnableToggleListener
implements ActionListener {
    protected EnableToggleListener(MainFrame toolpane) {
        this.owner = toolpane;
    }

    private MainFrame owner;

    @Override
    public final void actionPerformed(ActionEvent event) {
        this.owner.getToggleTarget().setEnabled(this.owner.isToggleEnabled());
    }
}
