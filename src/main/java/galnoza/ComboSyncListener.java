/*
 * Keeps one row's type combo consistent with its role combo: role index 2 forces type index 0, and
 * role index 3 forces type index 1.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ComboSyncListener implements ActionListener {

	private int index;
	private MainFrame owner;

	public ComboSyncListener(final MainFrame owner, final int aIndex) {
		this.owner = owner;
		this.index = aIndex;
	}


	@Override
	public final void actionPerformed(final ActionEvent event) {
		// Each rule writes only when the type differs from the one it requires, so a pair that
		// already matches is left alone.
		if (owner.typeCombos.get(index).getSelectedIndex()!=0){
			if (owner.roleCombos.get(index).getSelectedIndex()==2){
				owner.typeCombos.get(index).setSelectedIndex(0);
			}
		}
		if (owner.typeCombos.get(index).getSelectedIndex()!=1){
			if (owner.roleCombos.get(index).getSelectedIndex()==3){
				owner.typeCombos.get(index).setSelectedIndex(1);
			}
		}
	}

}
