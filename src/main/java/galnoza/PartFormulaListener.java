/*
 * Previews a "part" formula for one field. When that row's operator combo shows part and the
 * current tool has fields, it copies the current tool's fields and file settings into a new
 * EtlTool and applies every row's operator and operand from the form. It then passes a line built
 * from the field values through createRawData. The chosen field's resulting value is shown in a
 * modal dialog with the file name and the input line; if createRawData throws, that value is shown
 * marked as rejected.
 */
package galnoza;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

final class PartFormulaListener implements ActionListener {

	private int index;
	private MainFrame owner;

	public PartFormulaListener(final MainFrame owner, final int aIndex) {
		this.owner = owner;
		this.index = aIndex;
	}


	@Override
	public final void actionPerformed(final ActionEvent event) {
		
		if ("part".equals(owner.operatorCombos.get(index).getSelectedItem().toString())){
			EtlRun.log(1, "Part formula ",owner.operandFields.get(index).getText());
			if (MainFrame.currentTool.fields!=null){
				final EtlTool newTool = new EtlTool(false);
				EtlRun.log(1,MainFrame.currentTool.etlDirectory, " ",MainFrame.currentTool.lastFileRead);
				final int sizeArray = MainFrame.currentTool.fields.size();
				final FieldDef[] transition = new FieldDef[sizeArray];
				// Fields are copied into new FieldDef objects, so applying the form's operators
				// and operands below does not change the current tool's field objects.
				for (int i = 0; i < transition.length; i++) {
					transition[i] = new FieldDef(MainFrame.currentTool.fields.get(i).name, MainFrame.currentTool.fields.get(i).value, MainFrame.currentTool.fields
							.get(i).use, MainFrame.currentTool.fields.get(i).operator, MainFrame.currentTool.fields.get(i).operand, MainFrame.currentTool.fields.get(i).type,
							MainFrame.currentTool.fields.get(i).mode);
				}
				newTool.fields = new ArrayList<>(Arrays.asList(transition));
				newTool.firstLineToRead=MainFrame.currentTool.firstLineToRead;
				
				newTool.etlDirectory=MainFrame.currentTool.etlDirectory;
				newTool.lastFileRead=MainFrame.currentTool.lastFileRead;
				newTool.dateFormat=MainFrame.currentTool.dateFormat;
				String tmpDatasourceLine = "";
				final int tailleArray = newTool.fields.size();
				// The line joins the copied values with ';', so values a, b and c give "a;b;c".
				// Row j also takes its operator and operand from combo j and field j, so the form
				// needs at least as many rows as the tool has fields.
				for (int j=0; j<tailleArray; j++){
					if (j>0) tmpDatasourceLine += ";";
					tmpDatasourceLine += newTool.fields.get(j).value;
					newTool.fields.get(j).operator = owner.operatorCombos.get(j).getSelectedItem().toString();
					newTool.fields.get(j).setOperand(owner.operandFields.get(j).getText());
					if (EtlRun.isDebugEnabled())
						if (EtlRun.getDebugLevel() >=2 ){
					System.out.println("Operator " + j + ": " + newTool.fields.get(j).operator);

					System.out.println("Operand " + j + ": " + newTool.fields.get(j).operand);

					System.out.println("Value " + j + ": " + newTool.fields.get(j).value);

					System.out.println("Type " + j + ": " + newTool.fields.get(j).type);
				}
				}
				EtlRun.log(1, "tmpDatasourceLine: ",tmpDatasourceLine);
				try{

					newTool.createRawData(tmpDatasourceLine,newTool.firstLineToRead, false);

				}catch (EtlException | SQLException rejected){
					// A rejected line appends a marker to the chosen field's value, so the dialog
					// still shows a result.
					newTool.fields.get(index).value += " (the line is rejected)";
				}

				EtlRun.log(1, "fieldIndice: ",index, " ",newTool.fields.get(index).value);
				// The dialog is modal, so setVisible blocks until it closes; HIDE_ON_CLOSE only
				// hides it.
				final JDialog toolBox= new JDialog(owner.frame,true);
				toolBox.setTitle("Result of the part formula");
				toolBox.setSize(400, 240);
				toolBox.setResizable(false);
				toolBox.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
				final GridLayout grid=new GridLayout(3, 2);
				final JPanel pane = new JPanel();
				pane.setLayout(grid);

				pane.add(new JLabel("File read:"));
				pane.add(new JLabel(newTool.lastFileRead));
				pane.add(new JLabel("First line read:"));
				pane.add(new JLabel(tmpDatasourceLine));
				pane.add(new JLabel("Part formula gives:"));
				pane.add(new JLabel(newTool.fields.get(index).value));

				toolBox.setContentPane(pane);
				EtlRun.log(0, "number of fields: ", newTool.fields.size(), " first line: ", newTool.firstLineToRead);
				toolBox.setVisible(true);

			}
		}

	}

}
