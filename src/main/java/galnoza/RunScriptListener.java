/*
 * Saves the connection form into the shared current tool, writes the control file and a platform
 * launch script into the ETL directory, then starts the load. On Windows the load runs through the
 * owner's runScript. Elsewhere the shell script is only written, and the load runs in this process
 * from the control file.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;

public final class RunScriptListener
implements ActionListener {
    protected RunScriptListener(MainFrame toolpane) {
        this.owner = toolpane;
    }

    private MainFrame owner;

    @Override
    public final void actionPerformed(ActionEvent event) {
        // The tool name is lower-cased before storing, so "Sales" and "sales" give the same tool.
        MainFrame.currentTool.etlToolName = this.owner.nameField.getText().toLowerCase();
        MainFrame.currentTool.databaseUrl = this.owner.urlField.getText();
        MainFrame.currentTool.databaseUser = this.owner.userField.getText();
        MainFrame.currentTool.databasePassword = this.owner.passwordField.getText();
        // write control file
        MainFrame.currentTool.writeControlFile("", 0);
        // write ETL shell file or bat
        String scriptName = "", batchText = "";
        // The test passes only when os.name starts with "Windows", as in "Windows 10" (index 0).
        // "Linux" gives -1 and takes the shell-script branch.
        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == 0) {
            scriptName = "etltool.bat";
            batchText = "java -Xms256m -Xmx512m -XX:PermSize=256m -XX:MaxPermSize=512m"
                    + " -classpath \"C:\\benetl\\bin;C:\\benetl\\lib\\postgresql-9.0-801.jdbc4.jar;C:\\benetl\\lib\\twz1jdbcmysql.jar";
            // The MySQL connector jar joins the classpath only when a connector is found and its
            // file name is known; otherwise the path stays at the fixed jars.
            if (DatabaseHelper.hasMysqlConnector() && (DatabaseHelper.connectorJarName != null)) {
                batchText += ";C:\\benetl\\lib\\" + DatabaseHelper.connectorJarName;
            }
            // EtlRun gets the control file as a path relative to the directory the script is
            // started from.
            batchText += ";C:\\benetl\\lib\\jxl-2.6.10.jar;C:\\benetl\\lib\\jaxb-api-2.2.7.jar\"" + " galnoza.EtlRun \"./control_file.xml\"";
        }
        else {
            scriptName = "etltool.sh";
            batchText = "#!/bin/sh" + "\n" + "JAVA=/usr/bin/java" + "\n"
                    + "$JAVA -Xms256m -Xmx512m -XX:PermSize=256m -XX:MaxPermSize=512m"
                    + " -classpath \"/opt/benetl/bin:/opt/benetl/lib/postgresql-9.0-801.jdbc4.jar:/opt/benetl/lib/twz1jdbcmysql.jar";
            if (DatabaseHelper.hasMysqlConnector() && (DatabaseHelper.connectorJarName != null)) {
                batchText += ":/opt/benetl/lib/" + DatabaseHelper.connectorJarName;
            }
            batchText += ":/opt/benetl/lib/jxl-2.6.10.jar:/opt/benetl/lib/jaxb-api-2.2.7.jar\"" + " galnoza.EtlRun ./control_file.xml";
        }
        FileWriter output = null;
        try {
            // The script goes into the tool's ETL directory, and any script already there with
            // this name is replaced.
            output = new FileWriter(MainFrame.currentTool.etlDirectory + "/" + scriptName);
            output.append(batchText);
        }
        catch (IOException exception) {
            // The failure is shown on the screen, and neither a missing or stale script nor the load is run.
            EtlRun.log(0, exception.getMessage());
            this.owner.messageLabel.setText(exception.getMessage());
            return;
        }
        finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                System.out.print("");
            }
        }
        // The full script text is logged only after it has been written successfully.
        EtlRun.log(2, batchText);

        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == 0) {
            this.owner.runScript();
        }
        else {
            // The frame is hidden while the load runs in this process.
            this.owner.frame.setVisible(false);
            EtlTool.load(MainFrame.currentTool.etlDirectory + "/control_file.xml");
        }
    }
}
