/*
 * Loads delimited text datasource files into a database table described by an XML control file.
 * load() unmarshals the control file through JAXB into the shared static loader, opens one
 * connection, prepares an INSERT with one placeholder per used field, creates the support tables
 * and the target table when they are absent, then walks the directory's .txt and .csv files in
 * name order. loadDataFile reads each file from its resume line and passes every non-blank line to
 * createRawData, which splits it into field values, applies each field's operator, validates dates
 * and entities, binds the statement parameters and queues the row in a batch that loadDataFile
 * executes. In window mode one file is picked with a file chooser, and readHeader,
 * nameUnnamedFields and guessFieldTypes build a field list that writeControlFile can save.
 */
package galnoza;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFileChooser;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB maps the control root element onto this class: the setters annotated with XmlAttribute
 * receive the root's attributes, and getFields exposes the list that field elements are added to.
 * An instance holds both the control settings and the run state of one load, such as the
 * connection, the prepared statement and the line counters.
 */
@XmlRootElement(name = "control")
public class EtlTool 
{
	/**
	 * Shared instance set by load() from the unmarshalled control file and by the windowed
	 * constructor. createRawData, writeLog and createTable read the date format, start time and
	 * fields through it rather than through this, so they expect to be called on the loader or on
	 * an instance with the same settings.
	 */
	static transient EtlTool loader = null;
	private JFileChooser fileChooser = null;

	String databaseUrl = null; //url of database read from the control file
	String databaseUser = null; //user for database read from the control file
	String databasePassword = null; //password for database read from the control file

	private Date startTime; //start time to write log
	/**
	 * When set, createTable makes the raw data index UNIQUE and adds a unique constraint over the
	 * used columns, so that duplicate rows fail inside the batch insert.
	 */
	private static boolean uniqueIndex;
	
	String etlDirectory = null;
	String etlToolName = null;
	/**
	 * File name relative to etlDirectory; load() compares names lexicographically against it to
	 * decide which datasource files to skip, resume or load from the start.
	 */
	String lastFileRead = null;
	/**
	 * SimpleDateFormat pattern used both to parse date values from the datasource and to format
	 * generated dates such as today or the interval results.
	 */
	String dateFormat = null;
	/**
	 * Count of leading lines that are not data; readHeader uses the line at this zero-based index
	 * as the header, and setHeaderSkipped moves it by one.
	 */
	int firstLineToRead;
	/**
	 * Kept as text so that an empty value or "none" can disable rounding; any other value must
	 * parse as the number of decimals kept in part results.
	 */
	String floatPrecision = null;
	
	private transient Connection connection = null;
	private transient PreparedStatement statement = null;
	int batchLines; //how many lines of data to load before sending batch of data to the database
	private int lastLineRead; //last line read from datasource file, declared in the control file
	/**
	 * Reset to zero for each file by load(), then raised once per rejected line by createRawData
	 * and once per duplicate-key batch failure by loadDataFile.
	 */
	private int rejectedLines;
	/**
	 * Seeded from the table's next key value in load() and incremented for each accepted line.
	 */
	private int rawDataId;
	
	/**
	 * Read as "mode-table": the text before '-' is the script mode, the text after it names the
	 * table used in the generated SQL file. Script creation is turned on by load() unless this is
	 * null, empty or contains "none".
	 */
	String scriptCreationMode = null;
	boolean scriptCreationUse;

	/**
	 * Tab is checked first in parseHeader, so a header containing both tabs and semicolons is
	 * split on tabs.
	 */
	private final char separators[] = {'\t',';','|'}; //separators to control the datasource file format

	/**
	 * Ordered like the columns of a datasource line: createRawData stores the n-th separated value
	 * in the n-th definition.
	 */
	List<FieldDef> fields = null;

	/**
	 * Tracks the last value passed to setHeaderSkipped so that firstLineToRead only moves when
	 * this flag actually changes.
	 */
	private boolean headerSkipped;

	private transient MainFrame mainFrame = null;

	/**
	 * When above zero, only lines whose index plus firstLineToRead is a multiple of this value are
	 * loaded.
	 */
	int everyXLines = 0;
	
	/**
	 * JAXB creates instances through this constructor; the empty list gives the getter-only fields
	 * property a list to add unmarshalled field elements to.
	 */
	private EtlTool()
	{		
		fields = new ArrayList<FieldDef>();
	}

	/**
	 * Only the first windowed instance opens a chooser; it registers itself as loader before the
	 * dialog result is checked, so even a cancelled dialog blocks a second window. An .xls choice
	 * is converted to text first and the converter's file is used unless it returns null, in which
	 * case the chosen file is kept. Without a window only an empty field list is set up.
	 */
	public EtlTool(boolean withWindow)
	{
		if (withWindow)
		{
			if(loader==null)
			{	
				fields = new ArrayList<FieldDef>();
				fileChooser = new JFileChooser();
				// Starts browsing at the first filesystem root reported by the platform.
				fileChooser.setCurrentDirectory(File.listRoots()[0]);
				fileChooser.setDialogTitle("Choose a datasource file");

				ExtensionFileFilter csvFilter = new ExtensionFileFilter("CSV files",".csv");
				fileChooser.addChoosableFileFilter(csvFilter);

				ExtensionFileFilter excelFilter = new ExtensionFileFilter("Excel files",".xls");
				fileChooser.addChoosableFileFilter(excelFilter);

				ExtensionFileFilter textFilter = new ExtensionFileFilter("Text files",".txt");
				fileChooser.addChoosableFileFilter(textFilter);

				int returnVal = fileChooser.showOpenDialog(null);

				loader = this;

				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					File datasource = fileChooser.getSelectedFile();
					if (datasource.getName().contains(".xls"))
					{
						File datasourceToText = ExcelToTextConverter.convertExcelToText(datasource, this);
						if (datasourceToText != null)
							datasource = datasourceToText;
					}
					// The frame receives the shared loader and the file to show, so later header
					// reads and control file writes act on this same instance.
					mainFrame = new MainFrame(loader, datasource);
				}
			}
			else EtlRun.log(2, "A window is yet opened");
		}
		else fields = new ArrayList<FieldDef>();
	}

	/**
	 * Assigns loader to the instance returned, which replaces the registered loader even when the
	 * constructor only logged that a window was already open.
	 */
	public static void openWindow()
	{
		//false: no graphic interface mode
		loader = new EtlTool(true);
	}

	/**
	 * Linear scan over the three separator characters; called once or twice per character while
	 * createRawData splits a line.
	 */
	private boolean isSeparator(char character)
	{
		for (int i = 0; i < separators.length; i++) if (character == separators[i]) return true;
		return false;
	}

	/**
	 * @param databaseUrl the databaseUrl to set
	 */
	@XmlAttribute(name="database_url")
	public final void setDatabaseUrl(String databaseUrl) 
	{
		this.databaseUrl = databaseUrl;
	}

	/**
	 * @param databaseUser the databaseUser to set
	 */
	@XmlAttribute(name="database_user")
	public final void setDatabaseUser(String databaseUser) 
	{
		this.databaseUser = databaseUser;
	}

	private Connection getConnection() 
	{
		return connection;
	}

	/**
	 * @param databasePassword the databasePassword to set
	 */
	@XmlAttribute(name="database_password")
	public final void setDatabasePassword(String databasePassword) 
	{
		this.databasePassword = databasePassword;
	}

	private PreparedStatement getStatement() 
	{
		return statement;
	}

	/**
	 * Returns the live list rather than a copy, so JAXB and callers that add or edit definitions
	 * change this loader's fields directly.
	 */
	@XmlElement(name = "field")
	public final List<FieldDef> getFields()
	{
		return fields;
	}

	/**
	 * Builds a new FieldDef from the public members of each entry, so later edits through this
	 * loader do not touch the caller's objects. The current list is replaced, not merged; an empty
	 * input leaves no fields.
	 */
	public final void copyFields(List<FieldDef> listFields)
	{
		int sizeListFields = listFields.size();
		FieldDef fieldsDef[] = new FieldDef[sizeListFields];
		for (int i = 0; i < sizeListFields; i++)
		{
			fieldsDef[i] = new FieldDef(listFields.get(i).name, 
					listFields.get(i).value,
					listFields.get(i).use,
					listFields.get(i).operator,
					listFields.get(i).operand,
					listFields.get(i).type,
					listFields.get(i).mode);
		}
		fields = new ArrayList<FieldDef>(Arrays.asList(fieldsDef));
	}
	
	private void setFields(FieldDef list[])
	{
		fields = new ArrayList<FieldDef>(Arrays.asList(list));
	}

	private int getEveryXLines()
	{
		return everyXLines;
	}

	@XmlAttribute(name="every_x_lines")
	public final void setEveryXLines(int everyXLines) 
	{
		this.everyXLines = everyXLines;
	}
	
	/**
	 * Adjusts firstLineToRead only when the flag changes, so repeated calls with the same value do
	 * not drift. Example: starting from 0, true gives 1, true again stays at 1, false returns to
	 * 0.
	 */
	public final void setHeaderSkipped(boolean headerSkipped)
	{
		if(headerSkipped==true && this.headerSkipped!=true)
		{
			firstLineToRead++;
		}
		if(headerSkipped!=true && this.headerSkipped==true)
		{
			firstLineToRead--;
		}
		EtlRun.log(2, "First line to read: ", firstLineToRead);
		this.headerSkipped = headerSkipped;
	}
	
	private boolean isScriptCreationUse()
	{
		return scriptCreationUse;
	}

	public final void setScriptCreationUse(boolean scriptCreationUse)
	{
		this.scriptCreationUse = scriptCreationUse;
	}
	
	private int getRawDataId()
	{
		return rawDataId;
	}

	private void setRawDataId(int rawDataId)
	{
		this.rawDataId = rawDataId;
	}

	private int getRejectedLines()
	{
		return rejectedLines;
	}

	private void setRejectedLines(int rejectedLines)
	{
		this.rejectedLines = rejectedLines;
	}
	
	public static void setUniqueIndex(boolean uniqueIndex)
	{
		EtlTool.uniqueIndex = uniqueIndex;
	}
	
	public final String getEtlToolName()
	{
		return etlToolName;
	}
	
	/**
	 * Lowercased because the name is used as the table name, the log file name and the default
	 * script table name.
	 */
	@XmlAttribute(name="etltool_name")
	public final void setEtlToolName(String etlToolName)
	{
		this.etlToolName = etlToolName.toLowerCase();
	}
		
	public final int getFirstLineToRead()
	{
		return firstLineToRead;
	}
	
	@XmlAttribute(name="first_line_to_read")
	public final void setFirstLineToRead(int firstLineToRead)
	{
		this.firstLineToRead = firstLineToRead;
	}
	
	public final String getEtlDirectory()
	{
		return etlDirectory;
	}
	
	@XmlAttribute(name="etltool_directory")
	public final void setEtlDirectory(String etlDirectory)
	{
		this.etlDirectory = etlDirectory;
	}

	public final String getDateFormat()
	{
		return dateFormat;
	}
	
	@XmlAttribute(name="etltool_date_format")
	public final void setDateFormat(String dateFormat)
	{
		this.dateFormat = dateFormat;
	}

	@XmlAttribute(name="float_precision")
	public final void setFloatPrecision(String floatPrecision)
	{
		this.floatPrecision = floatPrecision;
	}
	
	public final String getLastFileRead()
	{
		return lastFileRead;
	}
	
	@XmlAttribute(name="last_file_read")
	public final void setLastFileRead(String lastFileRead)
	{
		this.lastFileRead = lastFileRead;
	}

	private String getScriptCreationMode()
	{
		return scriptCreationMode;
	}

	@XmlAttribute(name="script_creation_mode")
	public final void setScriptCreationMode(String scriptCreationMode)
	{
		this.scriptCreationMode = scriptCreationMode;
	}
	
	/**
	 * Checks from index inclusive to the end; createRawData uses it to decide whether a comma
	 * belongs after the current column in a script INSERT.
	 */
	private boolean hasYesFieldFrom(int index)
	{
		int fieldsSize = fields.size();
		for (int i = index; i < fieldsSize; i++)
		{
			if ("yes".equals(fields.get(i).use)) return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the field list from one header line: quotes are removed, the first separator found
	 * in the order tab, ';', '|' splits it, and a line with no separator becomes a single field. A
	 * null or empty line leaves the list empty. Each token gives a field whose name is the token
	 * with every character other than ASCII letters and digits turned into '_', whose value is the
	 * token itself, and whose use, operator, operand, type and mode are yes, none, none, text and
	 * data.
	 */
	private void parseHeader(String line)
	{
		String tokens[] = null;
		int sizeTokens = 0;

		fields.clear();

		if (line != null && !"".equals(line))
		{
			//remove the simple quote and the double quote
			line = line.replace("\'","");
			line = line.replace("\"","");

			//find which separator to use
			for(int i = 0; i < separators.length; i++)
			{
				String separator = String.valueOf(separators[i]);
				if (line.contains(separator)) 
				{
					// Pattern.quote is needed because '|' is a regex alternation; String.split
					// also drops trailing empty tokens, so "a;b;" gives two fields.
					tokens = line.split(Pattern.quote(separator));
					break;
				}
			}
		}

		//if no separator found
		if (tokens == null && line != null && !"".equals(line))
		{
			tokens = new String[1];
			tokens[0] = line;
		}

		//if tokens is not null, the length of tokens is the number of fields
		if (tokens != null) sizeTokens = tokens.length;

		for(int i = 0; i < sizeTokens; i++)
		{
			char[] charsString = tokens[i].toCharArray();
			int tokensILength =  tokens[i].length();

			for(int j = 0; j < tokensILength; j++)
			{
				// Example: the token "Sales Q1" becomes the name "Sales_Q1", and an accented
				// letter is replaced as well since only ASCII ranges are kept.
				if(((tokens[i].charAt(j) >= 'a' && tokens[i].charAt(j) <= 'z') || (tokens[i].charAt(j) >= 'A' && tokens[i].charAt(j) <= 'Z')) || (tokens[i].charAt(j) >= '0' && tokens[i].charAt(j) <= '9')) charsString[j] = tokens[i].charAt(j);
				else charsString[j] = '_'; //replace the other characters with an underscore
			}
			line = new String(charsString);

			fields.add(new FieldDef(line, tokens[i], "yes", "none", "none", "text", "data"));
			EtlRun.log(1, i, " ", line, " ", tokens[i]);
		}
	}

	/**
	 * Needs the file chooser built by the windowed constructor, whose current directory becomes
	 * etlDirectory. The loop reads a line before testing the counter, so with firstLineToRead 2
	 * and lines a, b, c it logs a and b and exits holding c as the header. If the file ends first,
	 * the header is null, the field list is emptied and firstLineToRead becomes the number of
	 * lines read; on an I/O error firstLineToRead is left as it was.
	 */
	public final void readHeader(String fileName)
	{
		int firstLineToReadSec = firstLineToRead;
		etlDirectory = fileChooser.getCurrentDirectory().toString();
		lastFileRead = fileName;

		try 
		{
			FileInputStream datasourceInputStream;
			InputStreamReader datasourceInputStreamReader = null;
			BufferedReader datasourceBufferedReader = null;
			String datasourceFileLine;

			int lineCounterSec = 0;
			datasourceInputStream = new FileInputStream(etlDirectory+"/"+lastFileRead);
			datasourceInputStreamReader = new InputStreamReader(datasourceInputStream);
			datasourceBufferedReader = new BufferedReader(datasourceInputStreamReader);
			//the line read when the loop stops is used as header
			while((datasourceFileLine = datasourceBufferedReader.readLine()) != null && lineCounterSec < firstLineToReadSec)
			{
				EtlRun.log(0, datasourceFileLine, " ", lineCounterSec);
				lineCounterSec++;
			}
			firstLineToReadSec = lineCounterSec;
			parseHeader(datasourceFileLine);			
			datasourceBufferedReader.close();
			datasourceInputStreamReader.close();
			datasourceInputStream.close();
		} 
		catch (FileNotFoundException e) 
		{
			EtlRun.log(2, "Impossible to read the file ", lastFileRead);
		} 
		catch (IOException e2) 
		{
			EtlRun.log(2, "Error of file reading");
		}
		firstLineToRead = firstLineToReadSec;
		EtlRun.log(1, "First line to read: ", firstLineToRead);
	}
	
	/**
	 * Applies only when the first line is data rather than a header; the two loop counters advance
	 * together, so the n-th field is renamed field_n.
	 */
	public final void nameUnnamedFields()
	{
		if (!headerSkipped)
		{
			for (int i = 0, numberOfFields = 0, sizeDataFields = fields.size(); i < sizeDataFields; numberOfFields++)
			{	
				FieldDef field = fields.get(i++);
				field.name = "field_" + (numberOfFields+1);
			}
		}
	}

	/**
	 * Uses each field's sample value from the header parse. The first value of length 8 to 19
	 * holding at least two ':' or '/' characters in total becomes the date field, unless another
	 * field already has use date; the first later non-date field with a value becomes the entity.
	 * Example: values "ACME" and "10:15:30" make the first the entity and the second the date.
	 */
	public final void guessFieldTypes()
	{
		boolean isDateExists = false, isEntityExists = false;
		int sizeFields = fields.size();
		for (int i = 0; i < sizeFields; i++)
		{
			FieldDef field = fields.get(i);
			String datasourceLineField = field.value;
			EtlRun.log(1," ", datasourceLineField, " ");
				
			if (datasourceLineField != null)
			{
				//DATE: guessed from the length and the number of ':' and '/'
				if (!isDateExists)
				{	
					int countPointDate = 0, countSlashDate = 0;
					int length = datasourceLineField.length();
	
					boolean isDateAlternativeExists = false;
					for (int l = 0; l < sizeFields; l++)
					{
						if (l != i)
						{
							FieldDef otherField = fields.get(l);
							if ("date".equals(otherField.use)) isDateAlternativeExists = true;
						}
					}
						
					for (int k = 0; k < length; k++)
					{
						if (datasourceLineField.charAt(k) == ':') countPointDate++;
						if (datasourceLineField.charAt(k) == '/') countSlashDate++;
					}
					if (length >= 8 && length < 20 && (countPointDate + countSlashDate > 1) && !isDateAlternativeExists)
					{
						field.use="date";
						field.type="date";
						field.mode="data";
						isDateExists = true;
					}
				}
					
				//ENTITY
				if (!isEntityExists)
				{
					if (!"date".equals(field.use))
					{
						field.use="entity";
						field.type="text";
						field.mode="data";
						isEntityExists=true;
					}
				}
				EtlRun.log(1, " ", field.use, " ");
			}
		}
	}

	/**
	 * Creates the target table with raw_data_id, entity_id and date columns plus one column per
	 * field whose use is yes, typed from the field type; fields used as entity or date map onto
	 * the fixed columns. Registration, trigger, index and unique constraint follow in separate try
	 * blocks so a failure in one step, such as an existing registration, does not stop the later
	 * steps.
	 */
	private void createTable()
	{
		if (connection != null)
		{
			Statement statement = null;
			String queryCreateTable = null;
			String columnNames = null;
			try
			{
				statement = getConnection().createStatement();
				columnNames = "";
				if (DatabaseHelper.usePostgres) queryCreateTable = "CREATE TABLE " + etlToolName + "(raw_data_id SERIAL," +
						"entity_id INTEGER NOT NULL," +
						"date TIMESTAMP WITHOUT TIME ZONE NOT NULL,";
				if (DatabaseHelper.useMysql) queryCreateTable = "CREATE TABLE " + etlToolName + "(raw_data_id INTEGER NOT NULL AUTO_INCREMENT," +
						"entity_id INTEGER NOT NULL," +
						"date TIMESTAMP NOT NULL,";
				int fieldsSize = fields.size();
				for (int i = 0; i < fieldsSize; i++)
				{
					FieldDef field = fields.get(i);
					if ("yes".equals(field.use))
					{
						queryCreateTable += field.name;
						if ("text".equals(field.type))
						{
							if (DatabaseHelper.usePostgres) queryCreateTable += " TEXT,";
							if (DatabaseHelper.useMysql) queryCreateTable += " VARCHAR(128),";
						}
						if ("date".equals(field.type))
						{
							if (DatabaseHelper.usePostgres) queryCreateTable += " TIMESTAMP WITHOUT TIME ZONE NOT NULL,";
							if (DatabaseHelper.useMysql) queryCreateTable += " TIMESTAMP NOT NULL,";
						}
						if ("numeric".equals(field.type))
						{
							queryCreateTable += " NUMERIC,";
						}
						// columnNames starts with a comma for each used column, so it can be
						// appended directly after date in the index definition.
						columnNames+=",";
						columnNames+=field.name;
					}
				}
				if (DatabaseHelper.usePostgres) queryCreateTable += "CONSTRAINT pk_" + etlToolName + "_raw_data_id PRIMARY KEY (raw_data_id), " +
						"CONSTRAINT fk_" + etlToolName + "_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION) WITHOUT OIDS;";
				if (DatabaseHelper.useMysql) queryCreateTable += "CONSTRAINT pk_" + etlToolName + "_raw_data_id PRIMARY KEY (raw_data_id), " +
						"CONSTRAINT fk_" + etlToolName + "_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION);";
				EtlRun.log(0, queryCreateTable);
				statement.executeUpdate(queryCreateTable);
				// PostgreSQL tables are handed to the user named in the configuration so that user
				// owns what this tool creates.
				if (DatabaseHelper.usePostgres) statement.executeUpdate("ALTER TABLE " + etlToolName + " OWNER TO " + DatabaseHelper.readConfigValue("user") + ";");
			}
			catch(SQLException e) { EtlRun.log(0, e.getMessage()); }

			try
			{
				// PostgreSQL table_id is computed as one more than the maximum, or 1 on an empty
				// table, because that column has no auto increment; the MySQL column fills itself.
				if (DatabaseHelper.usePostgres) statement.executeUpdate("INSERT INTO etltool_tables(table_id, table_name) VALUES((SELECT CASE WHEN COUNT(table_id)=0 THEN 1 ELSE MAX(table_id)+1 END FROM etltool_tables),'" + etlToolName + "');");
				if (DatabaseHelper.useMysql) statement.executeUpdate("INSERT INTO etltool_tables(table_name) VALUES('" + etlToolName + "');");
			}
			catch(SQLException ex) { EtlRun.log(1, etlToolName, " inserted inside etltool_tables"); }

			try
			{
				// The trigger calls the function created in load() with this table's name; when
				// the table no longer appears in pg_tables the function deletes its registration
				// row and drops this trigger.
				statement.executeUpdate("CREATE TRIGGER tger_delete_" + etlToolName + "_table\n" +
						"BEFORE INSERT OR UPDATE\n" +
						"ON etltool_tables\n" +
						"FOR EACH ROW\n" +
						"EXECUTE PROCEDURE fct_delete_etltool_table_line('" + etlToolName + "');\n");
			}
			catch (SQLException e) { System.out.print(""); }

			String indexUniqueCondition = "CREATE ";
			if (uniqueIndex) indexUniqueCondition += "UNIQUE ";
			try
			{
				// Example: with used fields a and b the index covers (entity_id,date,a,b).
				String queryCreateIndex = indexUniqueCondition + "INDEX idx_" + etlToolName + "_raw_data ON " + etlToolName + " USING btree (entity_id,date" + columnNames + ");";
				statement.executeUpdate(queryCreateIndex);
				EtlRun.log(2, queryCreateIndex);
			}
			catch (SQLException e1) {  System.out.print(""); }

			// The constraint names entity_id for the entity field, date for the date field and the
			// field name for other fields whose use is not no, in field order.
			if (uniqueIndex)
			{
				try
				{
					int fieldsSize = loader.fields.size();
					String constraint = "ALTER TABLE " + etlToolName + " ADD CONSTRAINT un_" + etlToolName + "_raw_data UNIQUE(";
					for (int i = 0; i < fieldsSize; i++)
					{
						FieldDef field = loader.fields.get(i);
						if (!"raw_data_id".equals(field.name) && "no".equals(field.use)==false)
						{
							if ("entity".equals(field.use))
							{		
								constraint += "entity_id";
							}
							else
							{
								if ("date".equals(field.use))
								{
									constraint += "date";
								}
								else
								{
									constraint += field.name;
								}
							}
						}
						if(i < fieldsSize-1) constraint += ",";
					}
					constraint += ");";
					statement.executeUpdate(constraint);
					EtlRun.log(1, constraint);
				}
				catch (SQLException e1) { System.out.print(""); }
			}
			DatabaseHelper.closeStatement(statement);
		}
		else EtlRun.log(2, "Can not open a connection to database");
	}

	/**
	 * Inserts the trimmed name into entities; entity_name carries a unique constraint, so
	 * inserting a name already present raises an error that is ignored, making the call a no-op
	 * for known entities. A null entity inserts nothing. On PostgreSQL the id is computed as one
	 * more than the maximum.
	 */
	private void insertEntity(String entity)
	{
		if (connection != null)
		{
			PreparedStatement statement = null;
			try
			{
				if (entity!=null)
				{
					entity = entity.trim();
					if (DatabaseHelper.usePostgres)
					{
						String insertEntity="INSERT INTO entities(entity_id,entity_name) VALUES((SELECT CASE WHEN COUNT(entity_id)=0 THEN 1 ELSE MAX(entity_id)+1 END FROM entities),?);";
						statement = getConnection().prepareStatement(insertEntity);
						statement.setString(1, entity);
						statement.execute();
						EtlRun.log(2, "INSERT INTO entities(entity_id,entity_name) VALUES((SELECT CASE WHEN COUNT(entity_id)=0 THEN 1 ELSE MAX(entity_id)+1 END FROM entities),'", entity, "');");
					}
					if (DatabaseHelper.useMysql)
					{
						String insertEntity="INSERT INTO entities(entity_name) VALUES(?);";
						DatabaseHelper.closeStatement(statement);
						statement = getConnection().prepareStatement(insertEntity);
						statement.setString(1, entity);
						statement.execute();
						EtlRun.log(2, "INSERT INTO entities(entity_name) VALUES('", entity, "');");
					}
				}
			}
			catch (SQLException e) { System.out.print(""); }
			finally { DatabaseHelper.closeStatement(statement); }
		}
		else EtlRun.log(2, "Can not open a connection to database");
	}

	/**
	 * Appends one line to <etlDirectory>/<etlToolName>.log, creating the file if needed. A
	 * non-empty message is prefixed with loader.startTime, set on the first message after load()
	 * clears it, so every line about one file carries that file's start stamp; a pattern without
	 * HH:mm:ss gets it appended, e.g. dd/MM/yyyy becomes dd/MM/yyyy HH:mm:ss. A null or empty
	 * message writes a blank line.
	 */
	private void writeLog(String message)
	{
		FileWriter fileWriter = null;
		PrintWriter printWriter = null;

		try 
		{
			File etlToolLogFile = new File(etlDirectory + "/" + etlToolName + ".log");
			fileWriter = new FileWriter(etlToolLogFile, etlToolLogFile.exists());
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			printWriter = new PrintWriter(bufferedWriter);
			EtlRun.log(2,"Date format ", loader.dateFormat, " in EtlToolLog");
			if (message != null && !"".equals(message))
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat(loader.dateFormat);
				if (!loader.dateFormat.contains("HH:mm:ss")) dateFormat = new SimpleDateFormat(loader.dateFormat + " " + "HH:mm:ss");
				if (loader.startTime==null) loader.startTime = new Date(); 
				String formattedTime = dateFormat.format(loader.startTime);
				printWriter.println(formattedTime + " " + message);
			}
			else printWriter.println("");
		} 
		catch (IOException e) { EtlRun.log(2, "Error of file reading"); }
		finally 
		{
			if (printWriter != null) printWriter.close();
		}
	}
	
	/**
	 * Appends one statement per call to <etlDirectory>/<tableName>.sql; removing "(," drops the
	 * leading comma left when the first columns were skipped.
	 */
	private void writeSqlFile(String queryInsertRawData, String tableName)
	{
		FileWriter fileWriter = null;
		PrintWriter printWriter = null;

		try 
		{
			File etlToolSqlFile = new File(etlDirectory + "/" + tableName + ".sql");
			fileWriter = new FileWriter(etlToolSqlFile, etlToolSqlFile.exists());
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			printWriter = new PrintWriter(bufferedWriter);
			printWriter.println(queryInsertRawData.replace("(,","("));
		} 
		catch (IOException e) { EtlRun.log(1, "Error of file reading"); }
		finally { if (printWriter != null) printWriter.close(); }
	}
	
	/**
	 * Turns one datasource line into one row: it splits the line, applies every field's operator
	 * and part expression, validates dates and entities, and when forLoad is true binds each field
	 * whose kind is not no into the shared prepared statement and, in script mode, builds a
	 * literal INSERT. Accepted lines are only queued with addBatch; loadDataFile executes the
	 * batch. A rejected line is counted and logged, then its last error code is thrown, since
	 * later checks overwrite earlier codes. When forLoad is true the statement must already be
	 * prepared by load().
	 */
	public final void createRawData(String datasourceFileLine, int lineIndex, boolean forLoad) throws EtlException, SQLException
	{	
		boolean isLineCreated = true;
		int errorCode = 0;
		
		String entity = null;

		DateFormat format = new SimpleDateFormat(loader.dateFormat);

		int fieldID = 0;
		int currentCardinal = 0, cardinal = 0;

		int numberOfStatements = 0;
		int sizeDataFields = fields.size();
				
		EtlRun.log(1, "Date format in createRawData: ", loader.dateFormat);
			
		StringBuilder queryInsertColumn = new StringBuilder("");
		StringBuilder queryInsertValues = new StringBuilder("");
		StringBuilder createScript = new StringBuilder("");
		StringBuilder scriptTableName = new StringBuilder("");
		
		// Example: mode "sql-archive" gives the script mode "sql" and table "archive", while
		// "sql-" keeps the table empty and falls back to the tool name. The INSERT text is written
		// against etlToolName and renamed to the script table just before it is saved.
		if (getScriptCreationMode()!=null && getScriptCreationMode().contains("-"))
		{
			createScript=new StringBuilder(getScriptCreationMode().split("-")[0]);
			if(getScriptCreationMode().split("-").length>1)
			{
				scriptTableName=new StringBuilder(getScriptCreationMode().split("-")[1]);
			}
				
			if("".equals(scriptTableName.toString())) scriptTableName=new StringBuilder(getEtlToolName());
			EtlRun.log(1,"Script mode: ", createScript," script table name: ",scriptTableName);
			queryInsertColumn = new StringBuilder("INSERT INTO " + getEtlToolName() + "(");
			queryInsertValues = new StringBuilder(" VALUES(");
		}
			
		//a field after the last value of the line starts empty
		for (FieldDef field : fields) field.setValue("");
		// Each separator closes the value started after the previous one; on the last character
		// the tail is taken including it, or an empty last value is stored if that character is a
		// separator. Quotes become spaces and commas become dots so decimal commas parse. Example:
		// "A;1,5;x" with three fields stores "A", "1.5" and "x". A separator beyond the last field
		// rejects the line with code 1.
		int sizeDataSourceFileLine = datasourceFileLine.length();
		for(int i = 0; i < sizeDataSourceFileLine;)
		{
			if(i == (sizeDataSourceFileLine - 1) || isSeparator(datasourceFileLine.charAt(i)))
			{
				String datasourceLineField;
				if(isSeparator(datasourceFileLine.charAt(i)))
				{
					datasourceLineField = datasourceFileLine.substring(cardinal, i);
					datasourceLineField = datasourceLineField.replace("'", " ");
					datasourceLineField = datasourceLineField.replace("\"", " ");
					datasourceLineField = datasourceLineField.replace(",", ".");
					if(fieldID < sizeDataFields) fields.get(fieldID).setValue(datasourceLineField);
					else
					{
						isLineCreated = false;
						errorCode = 1;
					}
					EtlRun.log(2, "A field_", fieldID, ": ", datasourceLineField);
				}
				if(i == sizeDataSourceFileLine-1 && !isSeparator(datasourceFileLine.charAt(i)))
				{
					datasourceLineField = datasourceFileLine.substring(cardinal, i+1);
					datasourceLineField = datasourceLineField.replace("'", " ");
					datasourceLineField = datasourceLineField.replace("\"", " ");
					datasourceLineField = datasourceLineField.replace(",", ".");
					if(fieldID < sizeDataFields) fields.get(fieldID).setValue(datasourceLineField);
					EtlRun.log(2, "B field_", fieldID, ": ", datasourceLineField);
				}
				fieldID++;
				currentCardinal = i;
				cardinal = currentCardinal + 1;
				if (i == sizeDataSourceFileLine - 1 && isSeparator(datasourceFileLine.charAt(i)))
				{
					datasourceLineField = datasourceFileLine.substring(cardinal, cardinal);
					datasourceLineField = datasourceLineField.replace("'", " ");
					datasourceLineField = datasourceLineField.replace("\"", " ");
					datasourceLineField = datasourceLineField.replace(",", ".");
					if (fieldID < sizeDataFields) fields.get(fieldID).setValue(datasourceLineField);
					EtlRun.log(2, "C field_", fieldID, ": ", datasourceLineField);
					fieldID++;
				}
			}
			i++;
		}
	
		// Second pass, in field order, so a part expression that refers to an earlier field sees
		// that field's result when it also had a part operator, and the split text otherwise.
		for (int i = 0; i < sizeDataFields; i++)
		{
			FieldDef field = fields.get(i);
			String datasourceLineField = field.getValue();
			EtlRun.log(1,"datasourceLineField: ", datasourceLineField);

			// like and unlike compare the whole value to the operand as plain text, not as a
			// pattern.
			if ("like".equals(field.getOperator()))
			{
				if (datasourceLineField.equals(field.getOperand()) == false)
				{
					isLineCreated = false;
					errorCode = 2;
				}
			}

			if ("unlike".equals(field.getOperator()))
			{
				if (datasourceLineField.equals(field.getOperand()) == true)
				{
					isLineCreated = false;
					errorCode = 3;
				}
			}

			// The operand is cut on '.' into parts that are evaluated one by one and then
			// concatenated into the new value, so a dot cannot appear inside a single part, and
			// StringTokenizer skips empty pieces between consecutive dots.
			if ("part".equals(field.getOperator()))
			{
				StringTokenizer partFieldOperand = new StringTokenizer(field.getOperand(),".");
				int nbParts = partFieldOperand.countTokens();
				String[] parts = new String[nbParts];
				int partsIndice = 0;
				
				boolean isIf = false;
				EtlRun.log(2, field.getOperand(), " ", nbParts);

				while(partFieldOperand.hasMoreTokens())
				{
					parts[partsIndice] = partFieldOperand.nextToken();
					EtlRun.log(2, "parts[", partsIndice, "]: ", parts[partsIndice]);
					
					// The whole part is replaced by the 1-based line number, so line_number cannot
					// share a part with other text.
					if (parts[partsIndice].contains("line_number"))
					{
						parts[partsIndice] = Integer.toString(lineIndex + 1);
					}

					//test if field is in the operand
					while (parts[partsIndice].contains("field"))
					{
						//in the case of a reference to a field
						int length = parts[partsIndice].length();
						int partFieldIndice = 0;
						// The digits after "field" up to a delimiter form a 1-based field index,
						// and the reference is replaced by that field's current value. Example:
						// "field3" reads fields.get(2). The loop repeats until no "field" text
						// remains; field0 or an index past the end drops the reference and rejects
						// the line with code 5.
						int k = parts[partsIndice].indexOf("field") + 5;
						while (k < length && parts[partsIndice].charAt(k) != ';' && parts[partsIndice].charAt(k) != ')' && parts[partsIndice].charAt(k) != '!' && parts[partsIndice].charAt(k) != '=' && parts[partsIndice].charAt(k) != '<' && parts[partsIndice].charAt(k) != '>' && parts[partsIndice].charAt(k) != ' ')
						{
							partFieldIndice = partFieldIndice * 10;
							partFieldIndice += (parts[partsIndice].charAt(k) - '0');
							EtlRun.log(2, "partFieldIndice: ", partFieldIndice);
							k++;
						}
						String partBegin = parts[partsIndice].substring(0, parts[partsIndice].indexOf("field"));
						String partEnd = parts[partsIndice].substring(k, length);
						
						try
						{
							parts[partsIndice] = partBegin + fields.get(partFieldIndice - 1).getValue() + partEnd;
						}
						catch (IndexOutOfBoundsException e)
						{
							//no such field: the reference is dropped and the line is rejected
							EtlRun.log(0, e.getMessage());
							parts[partsIndice] = partBegin + partEnd;
							isLineCreated = false;
							errorCode = 5;
						}
						EtlRun.log(2, "complete: ", parts[partsIndice]);
					}

					if (parts[partsIndice].contains("plus(")
							|| parts[partsIndice].contains("minus(")
							|| parts[partsIndice].contains("divide(")
							|| parts[partsIndice].contains("multiply(")
							|| parts[partsIndice].contains("max(")
							|| parts[partsIndice].contains("min(")
							|| parts[partsIndice].contains("avg(")
							|| parts[partsIndice].contains("dist(")

							|| parts[partsIndice].contains("round(")
							|| parts[partsIndice].contains("ceil(")
							|| parts[partsIndice].contains("floor(")
							|| parts[partsIndice].contains("square(")
							|| parts[partsIndice].contains("pow(")
							|| parts[partsIndice].contains("exp(")
							|| parts[partsIndice].contains("log(")
							|| parts[partsIndice].contains("asin(")
							|| parts[partsIndice].contains("sin(")
							|| parts[partsIndice].contains("acos(")
							|| parts[partsIndice].contains("cos(")
							|| parts[partsIndice].contains("atan(")
							|| parts[partsIndice].contains("tan(")
							|| parts[partsIndice].contains("abs(")
							|| parts[partsIndice].contains("inv(")

							|| parts[partsIndice].contains("replace(")
							|| parts[partsIndice].contains("if(")

							|| parts[partsIndice].contains("fact("))
					{					
						// The whole part is lowercased, including literal text and substituted
						// field values, so later string results inside a function part come out in
						// lower case.
						parts[partsIndice] = parts[partsIndice].toLowerCase();
					
						// Each pass evaluates the innermost call, the one before the last '(', and
						// splices its result back. Example: "plus(3;multiply(2;4))" first becomes
						// "plus(3;8.0)" and then "11.0", one pass per opening parenthesis.
						int nbParenthesis = 0;
						for(int p = 0; p < parts[partsIndice].length(); p++)
						{
							if (parts[partsIndice].charAt(p) == '(')
							{	
								nbParenthesis++;
								EtlRun.log(2, "nbParenthesis: ", nbParenthesis);
							}
						}

						int nbP = 0; 
						if (nbParenthesis == 0)	nbP--;
						while (nbP < nbParenthesis)
						{
							String[] operands = null;
							String beginPart = "";
							String numbers = "";
							String endPart = "";
							String function="";

							if(nbP!=-1)
							{
								//the innermost function is the one before the last opening parenthesis
								int initStart=parts[partsIndice].length()-1;
								int length = parts[partsIndice].length();
								while (parts[partsIndice].charAt(initStart) != '(' && initStart > 0) initStart--;

								// Walks back over lowercase letters before '(' to collect the
								// function name; initStart ends on the name's first letter, so
								// beginPart is everything before the name.
								int functionPos = initStart-1;
								while (initStart > 0 && (parts[partsIndice].charAt(functionPos) >= 'a') && (parts[partsIndice].charAt(functionPos) <= 'z'))
								{
									function=parts[partsIndice].charAt(functionPos)+function;
									initStart--;
									functionPos--;
								}
								EtlRun.log(2, "function: ", function);
								if (initStart > 0)
								{
									beginPart = parts[partsIndice].substring(0, initStart);
									EtlRun.log(2, "beginPart: ", beginPart);
								}
								  
								int closePos = initStart;
								while (closePos < length && parts[partsIndice].charAt(closePos) != ')') closePos++;

								int start = initStart + 1;
								if (parts[partsIndice].charAt(initStart) != '(') start--;
								numbers = parts[partsIndice].substring(start, closePos);
								String operandsNoName=numbers.replace(function+"(","");								
								closePos++;
								if (closePos < length)
								{
									endPart = parts[partsIndice].substring(closePos, length);
									EtlRun.log(2, "endPart: ", endPart);
								}
						
								// Operands are separated by ';' because ',' was already turned
								// into '.', making "1,5" a decimal operand.
								numbers = operandsNoName.replace(",",".");

			      				operands = numbers.split(";");
			      				if(EtlRun.isDebugEnabled() && EtlRun.getDebugLevel()>=2)
			      				{
			      					if(operands[0]!=null) System.out.println("Operand[0]: "+operands[0]);	      					
			      					if(operands.length>1 && operands[1]!=null) System.out.println("Operand[1]: "+operands[1]);
			      					if(operands.length>2 && operands[2]!=null) System.out.println("Operand[2]: "+operands[2]);
			      				}
							}
			      			
							if(nbP==-1)
							{
								operands = new String[1];
				   	 			operands[0] = field.getValue();
		      					function=parts[partsIndice];
							}
							
							// One-operand functions parse their operand as a double; a parse
							// failure rejects with a code specific to the function, and a wrong
							// operand count rejects with 44 (45 for two-operand functions). round
							// gives a whole number without decimals, e.g. round(2.6) gives "3",
							// while the others give Double text such as "4.0".
							if("round".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {
			      					long nbRound = Math.round(Double.parseDouble(operands[0]));
				   	 				numbers = nbRound+"";
			      					}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 25;
									}
			      				}
			   	 				else
			   	 				{
									isLineCreated = false;
									errorCode = 44;
			   	 				}
							}
							

							if("ceil".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try
			      					{
			      						double nbCeil= Math.ceil(Double.parseDouble(operands[0]));
			      						numbers = new Double(nbCeil).toString();
			      					}
			      					catch (NumberFormatException e)
			      					{
			      						isLineCreated = false;
			      						errorCode = 26;
			      					}
			      				}
			      				else
			      				{
			      					isLineCreated = false;
			      					errorCode = 44;
			      				}
							}

							if("floor".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbFloor = Math.floor(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbFloor).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 27;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}

							// square takes the square root of its operand, e.g. square(16) gives
							// "4.0".
							if("square".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbSquare = Math.sqrt(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbSquare).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 28;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}							

							if("exp".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbExp = Math.exp(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbExp).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 30;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}

							if("log".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbLog = Math.log(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbLog).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 31;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}
							
							if("asin".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbASin = Math.asin(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbASin).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 32;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}
							
							if("sin".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbSin = Math.sin(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbSin).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 33;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}

							if("acos".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbACos = Math.acos(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbACos).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 34;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}

							if("cos".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbCos = Math.cos(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbCos).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 35;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}

							if("atan".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbATan = Math.atan(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbATan).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 36;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}

							if("tan".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbTan = Math.tan(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbTan).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 37;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}

							// inv changes the sign, e.g. inv(2) gives "-2.0".
							if("inv".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbInv = -1 * Double.parseDouble(operands[0]);
				   	 				numbers = new Double(nbInv).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 38;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}

							if("abs".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {double nbAbs = Math.abs(Double.parseDouble(operands[0]));
				   	 				numbers = new Double(nbAbs).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 39;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}

							// fact needs an integer operand, so fact(5) gives "120" while "5.0"
							// fails to parse and rejects with 46; zero and negative values give 1.
							if("fact".equals(function))
							{
			      				if(operands.length == 1)
			      				{
			      					try {
				   	 				int nbFact = Integer.parseInt(operands[0]);
					   	 			int nbFactRes = 1;
					   	 			while(nbFact > 0)
				   	 				{
				   	 					nbFactRes *= nbFact;
				   	 					nbFact--;
				   	 				}
					   	 			numbers = Integer.toString(nbFactRes);}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 46;
									}
			      				}
			   	 				else
			   	 				{
			   	 					isLineCreated = false;
									errorCode = 44;
			   	 				}
							}

							if("plus".equals(function))
							{
								if(operands.length == 2)
								{
									try
									{
										double operator1 = Double.parseDouble(operands[0]);
										double operator2 = Double.parseDouble(operands[1]);
										double opResult = operator1 + operator2;
										numbers = new Double(opResult).toString();
									}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 16;
									}
								}
								else
								{
									isLineCreated = false;
									errorCode = 45;
								}
							}

							if("minus".equals(function))
							{
								if(operands.length == 2)
								{
									try
									{
										double nbMinus = Double.parseDouble(operands[0]) - Double.parseDouble(operands[1]);
										numbers = new Double(nbMinus).toString();
									}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 17;
									}
								}
								else 
								{
									isLineCreated = false;
									errorCode = 45;
								}
							}

							if("divide".equals(function))
							{
								if(operands.length == 2)
								{
									try {double nbDivide = Double.parseDouble(operands[0]) / Double.parseDouble(operands[1]);
					   	 				numbers = new Double(nbDivide).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 18;
									}
								}
								else
								{
									isLineCreated = false;
									errorCode = 45;
								}
							}

							if("multiply".equals(function))
							{
								if(operands.length == 2)
								{
									try {double nbMultiply = Double.parseDouble(operands[0]) * Double.parseDouble(operands[1]);
									numbers = new Double(nbMultiply).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 19;
									}
								}
								else
								{
									isLineCreated = false;
									errorCode = 45;
								}
							}

							// max and min return the chosen operand text unchanged rather than
							// reformatting it; on equal values the second operand is returned.
							if("max".equals(function))
							{
								if(operands.length == 2)
								{
									try
									{
										if(Double.parseDouble(operands[0]) > Double.parseDouble(operands[1])) numbers = operands[0];
										else numbers = operands[1];
									}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 21;
									}
								}
								else
								{
									isLineCreated = false;
									errorCode = 45;
								}
							}

							if("min".equals(function))
							{
								if(operands.length == 2)
								{
									try
									{
										if(Double.parseDouble(operands[0]) < Double.parseDouble(operands[1])) numbers = operands[0];
										else numbers = operands[1];
									}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 22;
									}
								}
								else
								{
									isLineCreated = false;
									errorCode = 45;
								}
							}

							if("avg".equals(function))
							{
								if(operands.length == 2)
								{
									try {
									double nbAvg = (Double.parseDouble(operands[0]) + Double.parseDouble(operands[1])) / 2;
									numbers = new Double(nbAvg).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 23;
									}
								}
								else
								{
									isLineCreated = false;
									errorCode = 45;
								}
							}

							// dist returns the length of the vector formed by the two operands,
							// e.g. dist(3;4) gives "5.0".
							if("dist".equals(function))
							{
								if(operands.length == 2)
								{
									try {
									double nbDist = Math.sqrt(Math.pow(Double.parseDouble(operands[0]), 2)
											+ Math.pow(Double.parseDouble(operands[1]), 2));
									numbers = new Double(nbDist).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 24;
									}
								}
								else
								{
									isLineCreated = false;
									errorCode = 45;
								}
							}

							if("pow".equals(function))
							{
								if(operands.length == 2)
								{
									try{double nbPow = Math.pow(Double.parseDouble(operands[0]), Double.parseDouble(operands[1]));
					   	 			numbers = new Double(nbPow).toString();}
									catch (NumberFormatException e)
									{
										isLineCreated = false;
										errorCode = 29;
									}
								}
								else
								{
									isLineCreated = false;
									errorCode = 45;
								}
							}

							// replace compares the field's own current value, not the part text,
							// with the first operand and stores the second operand in the field
							// when they are equal; the result is the field value either way.
							if("replace".equals(function))
							{
								if(operands.length == 2)
								{
			    	 				if(field.getValue().equals(operands[0]))
			    	 				{
			    	 					field.setValue(operands[1]);
			    	 					EtlRun.log(2, "replace(", operands[0], ";", operands[1], ")");
			    	 				}
			    	 				numbers = field.getValue();
								}
								else
								{
									isLineCreated = false;
									errorCode = 45;
								}
							}
							
							// The part is split into condition, then-value and else-value on ';',
							// and the last character of the else-value is dropped, which for a
							// well-formed call is the closing parenthesis. Example:
							// "if(5>3;yes;no)" gives "yes". ">" and "<" are only tested when the
							// condition has no ">=" or "<=", numeric tests parse both sides as
							// doubles, and "contains" tests text; fewer than three pieces or a
							// failed parse rejects with 41.
							if("if".equals(function))
							{
								isIf = true;				    	 
					    	 	parts[partsIndice] = parts[partsIndice].replace("if(", "");
					    	 	String[] partsIf = parts[partsIndice].split(";");
		    	 				try
		    	 				{
		    	 					int lengthPartsIf = partsIf[2].length();
		    	 					int lastPlace = partsIf[2].lastIndexOf(')');
		    	 					partsIf[2] = partsIf[2].substring(0, lastPlace) + partsIf[2].substring(lastPlace, lengthPartsIf - 1);
		    	 				}
		    	 				catch (Exception e)
		    	 				{
		    	 					isLineCreated = false;
									errorCode = 41;
		    	 				}

		    	 				partsIf[0] = partsIf[0].replace(",", ".");

			    	 			if(partsIf[0].contains("=="))
			    	 			{
			    	 				try
			    	 				{
			    	 					String[] partsIfSpe = partsIf[0].split("==");
					    	 			if(Double.parseDouble(partsIfSpe[0]) == Double.parseDouble(partsIfSpe[1])) numbers=partsIf[1];
					    	 			else numbers=partsIf[2];
			    	 				}
			    	 				catch (NumberFormatException e)
			    	 				{
			    	 					isLineCreated = false;
										errorCode = 41;
			    	 				}
				 	 			}
			    	 			
			    	 			if(partsIf[0].contains(">="))
			    	 			{
			    	 				try
			    	 				{
			    	 					String[] partsIfSpe = partsIf[0].split(">=");
					    	 			if(Double.parseDouble(partsIfSpe[0]) >= Double.parseDouble(partsIfSpe[1])) numbers=partsIf[1];
					    	 			else numbers=partsIf[2];
			    	 				}
			    	 				catch (NumberFormatException e)
			    	 				{
			    	 					isLineCreated = false;
										errorCode = 41;
			    	 				}
			    	 			}
			    	 			
			    	 			if(partsIf[0].contains("<="))
			    	 			{
			    	 				try
			    	 				{
			    	 					String[] partsIfSpe = partsIf[0].split("<=");
					    	 			if(Double.parseDouble(partsIfSpe[0]) <= Double.parseDouble(partsIfSpe[1])) numbers=partsIf[1];
					    	 			else numbers=partsIf[2];
			    	 				}
			    	 				catch (NumberFormatException e)
			    	 				{
			    	 					isLineCreated = false;
										errorCode = 41;
			    	 				}
			    	 			}
			    	 			
			    	 			if(partsIf[0].contains(">"))
			    	 			{
			    	 				if(!partsIf[0].contains(">="))
			    	 				{
				    	 				try 
				    	 				{
				    	 					String[] partsIfSpe = partsIf[0].split(">");
						    	 			if(Double.parseDouble(partsIfSpe[0]) > Double.parseDouble(partsIfSpe[1])) numbers=partsIf[1];
						    	 			else numbers=partsIf[2];
				    	 				}
				    	 				catch (NumberFormatException e)
				    	 				{
				    	 					isLineCreated = false;
											errorCode = 41;
				    	 				}
			    	 				}
			    	 			}
			    	 			
			    	 			if(partsIf[0].contains("<"))
			    	 			{
			    	 				if(!partsIf[0].contains("<="))
			    	 				{
				    	 				try
				    	 				{
				    	 					String[] partsIfSpe = partsIf[0].split("<");
						    	 			if(Double.parseDouble(partsIfSpe[0]) < Double.parseDouble(partsIfSpe[1])) numbers=partsIf[1];
						    	 			else numbers=partsIf[2];
				    	 				}
				    	 				catch (NumberFormatException e)
				    	 				{
				    	 					isLineCreated = false;
											errorCode = 41;
				    	 				}
			    	 				}
			    	 			}
			    	 			
			    	 			if(partsIf[0].contains("!="))
			    	 			{
			    	 				try 
			    	 				{
			    	 					String[] partsIfSpe = partsIf[0].split("!=");
					    	 			if(Double.parseDouble(partsIfSpe[0]) != Double.parseDouble(partsIfSpe[1])) numbers = partsIf[1];
					    	 			else numbers = partsIf[2];
			    	 				}
			    	 				catch (NumberFormatException e)
			    	 				{
			    	 					isLineCreated = false;
										errorCode = 41;
			    	 				}
				 	 			}
			    	 			
			    	 			if(partsIf[0].contains("contains"))
			    	 			{
			    	 				String[] partsIfSpe = partsIf[0].split(" contains ");
			    	 				if (partsIfSpe[0].contains(partsIfSpe[1]))
			    	 				{
			    	 					numbers = partsIf[1];
			    	 				}
			    	 				else
			    	 				{
			    	 					numbers = partsIf[2];
			    	 				}
		    	 				}
			    	 			
			    	 			if (partsIf.length == 3) EtlRun.log(2, partsIf[0], ";", partsIf[1], ";", partsIf[2]);
			    	 		}
		      				
							// The evaluated call's result replaces the call in place, keeping the
							// text around it for the next, outer pass.
							parts[partsIndice] = beginPart + numbers + endPart;

							EtlRun.log(0, "part: ", parts[partsIndice]);

					    	 nbP++;
						}
					}			
					
					//result after the computation
					if (parts[partsIndice].contains("substr"))
					{
						cardinal = 0;

						parts[partsIndice] = parts[partsIndice].replace("substr", "");
			    	 	parts[partsIndice] = parts[partsIndice].replace(")", "");
			    	 	parts[partsIndice] = parts[partsIndice].replace("(", "");

				 	 	StringTokenizer substrTokens = new StringTokenizer(parts[partsIndice], ";");
			      		String[] numbers = new String[substrTokens.countTokens()];
			      		while(substrTokens.hasMoreTokens())
			      		{
			      			numbers[cardinal] = substrTokens.nextToken();
		      				cardinal++;
			      		}
			      		
			      		try
			      		{
			      			if(Integer.parseInt(numbers[2]) > (numbers[0]).length())
			      			{
			      				numbers[2] = (numbers[0]).length() + "";
			      			}
			      			parts[partsIndice] = (numbers[0]).substring(Integer.parseInt(numbers[1]), Integer.parseInt(numbers[2]));
			      			EtlRun.log(1, "Substr gives: ", parts[partsIndice]);
			      		}
			      		catch (Exception e)
			      		{
			      			isLineCreated = false;
							errorCode = 40;
			      		}
			      	}
			    	
					// With parentheses the argument is uppercased; a bare "uppercase" part instead
					// takes the field's current value in upper case. lowercase below works the
					// same way.
					if (parts[partsIndice].contains("uppercase"))
					{
			    	 	parts[partsIndice] = parts[partsIndice].replace("uppercase", "");
			    	 	parts[partsIndice] = parts[partsIndice].replace(")", "");

			    	 	if(parts[partsIndice].contains("("))
			    	 	{
			    	 		parts[partsIndice] = parts[partsIndice].replace("(", "");
			    	 		parts[partsIndice] = parts[partsIndice].toUpperCase();
			    	 	}
			    	 	else parts[partsIndice] = field.getValue().toUpperCase();
			    	}

					if (parts[partsIndice].contains("lowercase"))
			    	{
			    	 	parts[partsIndice] = parts[partsIndice].replace("lowercase", "");
			    	 	parts[partsIndice] = parts[partsIndice].replace(")", "");

			    	 	if(parts[partsIndice].contains("("))
			    	 	{
			    	 		parts[partsIndice] = parts[partsIndice].replace("(", "");
			    	 		parts[partsIndice] = parts[partsIndice].toLowerCase();
			    	 	}
			    	 	else parts[partsIndice] = field.getValue().toLowerCase();
			    	}

					// The pattern must match the field's split value as a whole, and the result
					// joins every non-null capture group. Example: regex(([a-z]+)-([0-9]+)) on
					// "ab-12" gives "ab12". A non-match gives an empty part inside an if part and
					// rejects with code 4 otherwise, as does an invalid pattern.
					if (parts[partsIndice].contains("regex"))
					{
						parts[partsIndice] = parts[partsIndice].replace("regex(", "");
						int lastPlace = parts[partsIndice].lastIndexOf(')');
						parts[partsIndice] = parts[partsIndice].substring(0, lastPlace) + parts[partsIndice].substring(lastPlace + 1);
						
						Matcher matcher;
						try
						{
							Pattern p = Pattern.compile(parts[partsIndice]);
							matcher = p.matcher(datasourceLineField);
							if (matcher.matches())
							{
								parts[partsIndice] = "";
								for (int temp = 0; temp < matcher.groupCount(); temp++)
								{
									if (matcher.group(temp + 1) != null) parts[partsIndice] += matcher.group(temp + 1);
								}
								
								EtlRun.log(1, datasourceLineField, " provides ", parts[partsIndice], " ind: ", partsIndice);
							}
							else
							{
								if (isIf)
								{
									parts[partsIndice] = "";
								}
								else
								{
									isLineCreated = false;
									errorCode = 4;
								}
							}
						}
						catch (PatternSyntaxException e)
						{
							EtlRun.log(0, "Trouble with regex parsing");
							isLineCreated = false;
							errorCode = 4;
						}
					}

					// A part holding a comma is read as start,end positions: filename(0,5) cuts
					// lastFileRead, so "sales_north.csv" gives "sales", and a bare "0,3" cuts the
					// field value, so "ABCDEF" gives "ABC". Out-of-range or non-numeric positions
					// on the field value reject with code 5.
					if (parts[partsIndice].contains(","))
					{
						if(parts[partsIndice].contains("filename"))
						{
							parts[partsIndice]=parts[partsIndice].replace("filename(","");
							parts[partsIndice]=parts[partsIndice].replace(")","");
							try
							{
								int firstNb = Integer.parseInt(parts[partsIndice].substring(0, parts[partsIndice].indexOf(',')));
								int secondNb = Integer.parseInt(parts[partsIndice].substring(parts[partsIndice].indexOf(',') + 1, parts[partsIndice].length()));
								parts[partsIndice] = lastFileRead.substring(firstNb, secondNb);
								EtlRun.log(2, "parts[", partsIndice, "]: ", parts[partsIndice], " ", lastFileRead);                  
							}
							catch (NumberFormatException e)
							{   
								EtlRun.log(2, "Trouble with integer for position");
							}
						}
						else
						{
							try
							{
								int firstNb = Integer.parseInt(parts[partsIndice].substring(0, parts[partsIndice].indexOf(',')));
								int secondNb = Integer.parseInt(parts[partsIndice].substring(parts[partsIndice].indexOf(',') + 1, parts[partsIndice].length()));
								try
								{
									parts[partsIndice] = datasourceLineField.substring(firstNb, secondNb);
								}
								catch (StringIndexOutOfBoundsException e)
								{
									isLineCreated = false;
									errorCode = 5;
								}
								EtlRun.log(2, "parts[", partsIndice, "]: ", parts[partsIndice], " ", datasourceLineField);
							}
							catch (NumberFormatException e)
							{
								isLineCreated = false;
								errorCode = 5;
							}
						}
					}
					else if (parts[partsIndice].contains("today"))
					{
						// today, tomorrow and yesterday replace the whole part with the current
						// date shifted by zero, one or minus one day, formatted with the control
						// file's date format.
						SimpleDateFormat dateFormat = new SimpleDateFormat(loader.dateFormat);
						String todayDate = dateFormat.format(new Date());
						parts[partsIndice] = todayDate;
					}
					else if (parts[partsIndice].contains("tomorrow"))
					{
						SimpleDateFormat dateFormat = new SimpleDateFormat(loader.dateFormat);
						Calendar today = Calendar.getInstance();
						today.add(Calendar.DATE, 1);
						Date tomorrow = today.getTime();
						String tomorrowDate = dateFormat.format(tomorrow);
						parts[partsIndice] = tomorrowDate;
					}
					else if (parts[partsIndice].contains("yesterday"))
					{
						SimpleDateFormat dateFormat = new SimpleDateFormat(loader.dateFormat);
						Calendar today = Calendar.getInstance();
						today.add(Calendar.DATE, -1);
						Date yesterday = today.getTime();
						String yesterdayDate = dateFormat.format(yesterday);
						parts[partsIndice] = yesterdayDate;
				    }
				    partsIndice++;
			    }
			  
				// Parts are concatenated in order to form the new value. An interval part only
				// counts for date fields and only as the last part; earlier interval parts are
				// blanked.
				StringBuilder datasourceLineFieldSec = new StringBuilder(datasourceLineField);
				
				datasourceLineField = "";
				for(int m = 0; m < parts.length; m++)
				{
					if(parts[m].contains("interval") && "date".equals(fields.get(i).getKind()))
					{
						if(m==parts.length-1)
						{
							PreparedStatement statement = null;
							ResultSet rs = null; 
							
							EtlRun.log(1, "Use interval function for date for: ", datasourceLineFieldSec);
							parts[m] = parts[m].replace("'", "");
							String intervalFrom = parts[m];
							String[] intervalIn = intervalFrom.split("\\ ");
							String intervalAmount = null;
							// The last part must be three space-separated words whose middle one
							// parses as a number; BigDecimal.toPlainString turns it into digits
							// before it is written into the query text, e.g. "1e2" becomes "100".
							if(intervalIn.length==3)
							{
								try
								{
									intervalAmount = new BigDecimal(intervalIn[1]).toPlainString();
								}
								catch (NumberFormatException e) { intervalAmount = null; }
							}
							if(intervalIn.length==3 && intervalAmount != null)
							{
								StringBuilder sb = new StringBuilder();
								sb.append(intervalIn[0]+" ");
								sb.append(intervalIn[1]+" ");
								sb.append(intervalIn[2]);
								EtlRun.log(2, sb.toString());
								String intervalStatement="SELECT TO_CHAR(fct_intervaldate(?,?,"+intervalAmount+",?),?);";
								EtlRun.log(2, intervalStatement);
								
								Connection connectionInterval;
								// A separate connection runs the database interval function with
								// the field's value before the part operator, the first word, the
								// amount, the third word and the date format; if the query fails,
								// the part keeps its interval text.
								if ((connectionInterval = DatabaseHelper.openConnection(loader)) != null)
								{
									try
									{
										statement = connectionInterval.prepareStatement(intervalStatement);
										statement.setString(1, datasourceLineFieldSec.toString());
										statement.setString(2, intervalIn[0]);
										statement.setString(3, intervalIn[2]);
										statement.setString(4, loader.getDateFormat());
										rs = statement.executeQuery();
									}
									catch (SQLException e) { EtlRun.log(0, e.getMessage()); }
									
									try
									{
										if (rs != null && rs.next())
										{
											parts[m] = rs.getString(1);
											EtlRun.log(2, "interval gives: ", parts[m]);
										}
									}
									catch (SQLException e) { System.out.print(""); }
									finally
									{
										DatabaseHelper.closeResultSet(rs);
										DatabaseHelper.closeStatement(statement);
										DatabaseHelper.closeConnection(connectionInterval);
									}
								}
								// Clearing the value drops any earlier parts, so the interval
								// result alone becomes the field value.
								datasourceLineField = "";
							}
							else EtlRun.log(0, "Trouble with interval use");
						}
						else parts[m] = "";
					}
					datasourceLineField += parts[m];
					EtlRun.log(2, "Datasource: ", datasourceLineField);
			    }
				// Rounds a numeric result with the pattern "0." followed by one '#' per decimal.
				// Example: precision 2 gives "0.##", so 3.14159 becomes "3.14" and 2.0 becomes
				// "2"; non-numeric values keep their text.
				if(floatPrecision!=null && "".equals(floatPrecision)==false && "none".equals(floatPrecision)==false)
				{
					try
					{
						int precision = Integer.parseInt(floatPrecision);
						String decimalFormat = "0.";
						for (int j = 0; j < precision; j++) decimalFormat += "#";
						DecimalFormat df = new DecimalFormat(decimalFormat);
				    	datasourceLineField = df.format(Double.parseDouble(datasourceLineField));
					}
					catch (NumberFormatException e) { System.out.print(""); }
				}
				// Storing the result lets later fields refer to it with a field reference.
				field.setValue(datasourceLineField);
				EtlRun.log(0,"\nparts give: ", datasourceLineField);
			}

			// A value made only of digits is first read as milliseconds since the epoch and
			// formatted with the date format; the result must then parse with that format or the
			// line is rejected with code 6.
			if ("date".equals(field.getKind()))
			{
				EtlRun.log(1, "date ", datasourceLineField, " format: ", getDateFormat());
				try
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat(loader.dateFormat);
					long longDate = Long.parseLong(datasourceLineField);
					datasourceLineField = dateFormat.format(longDate);
					EtlRun.log(2, "Date (from long): ", datasourceLineField);
				}
				catch (NumberFormatException e) { System.out.print(""); }
				
				try
				{
					format.parse(datasourceLineField);
				}
				catch (ParseException e) 
				{
					isLineCreated = false;
					errorCode = 6;
				}
			}

			// The entity value must be non-empty after processing, otherwise the line is rejected
			// with code 7.
			if ("entity".equals(field.getKind()))
			{
				entity = datasourceLineField;
				if (entity == null || "".equals(entity))
				{
					isLineCreated = false;
					errorCode = 7;
				}
			}

			// gt, geq, lt and leq compare the date with the operand parsed in the same format: gt
			// and lt are strict, geq only rejects earlier dates and leq only later ones. An
			// unparseable value or operand rejects with the odd codes 9, 11, 13 or 15.
			if ("gt".equals(field.getOperator()))
			{
				try
				{
					if (format.parse(datasourceLineField).after(format.parse(field.getOperand()))==false)
					{
						isLineCreated = false;
						errorCode = 8;
						EtlRun.log(0, "Raw data date is not > ", field.getOperand());
					}
				}
				catch (ParseException e) 
				{
					isLineCreated = false;
					errorCode = 9;
				}
			}

			if ("geq".equals(field.getOperator()))
			{
				try
				{
					if (format.parse(datasourceLineField).before(format.parse(field.getOperand())))
					{
						isLineCreated = false;
						errorCode = 10;
						EtlRun.log(0, "Raw data date is not >= ", field.getOperand());
					}
				}
				catch (ParseException e) 
				{
					isLineCreated = false;
					errorCode = 11;
				}
			}

			if ("lt".equals(field.getOperator()))
			{
				try
				{
					if (format.parse(datasourceLineField).before(format.parse(field.getOperand()))==false)
					{
						isLineCreated = false;
						errorCode = 12;
						EtlRun.log(0, "Raw data date is not < ", field.getOperand());
					}
				}
				catch (ParseException e) 
				{
					isLineCreated = false;
					errorCode = 13;
				}
			}

			if ("leq".equals(field.getOperator()))
			{
				try
				{
					if (format.parse(datasourceLineField).after(format.parse(field.getOperand())))
					{
						isLineCreated = false;
						errorCode = 14;
						EtlRun.log(0, "Raw data date is not <= ", field.getOperand());
					}
				}
				catch (ParseException e) 
				{
					isLineCreated = false;
					errorCode = 15;
				}
			}

			// The arithmetic operators change only the local value that is bound below; the field
			// keeps its split text, so later field references do not see these results.
			if ("plus".equals(field.getOperator()))
			{
				try
				{
					double totalPlus = Double.parseDouble(datasourceLineField) + Double.parseDouble(field.getOperand());
					datasourceLineField = new Double(totalPlus).toString();
				}
				catch (NumberFormatException e)
				{
					isLineCreated = false;
					errorCode = 16;
				}
			}
			
			if ("minus".equals(field.getOperator()))
			{
				try
				{
					double totalMinus = Double.parseDouble(datasourceLineField) - Double.parseDouble(field.getOperand());
					datasourceLineField = new Double(totalMinus).toString();
				}
				catch (NumberFormatException e)
				{
					isLineCreated = false;
					errorCode = 17;
					EtlRun.log(0, "trouble when using minus operator for values");
				}
			}

			if ("divide".equals(field.getOperator()))
			{
				// The zero check compares text, so only an operand written exactly as 0 takes this
				// branch.
				if("0".equals(field.getOperand()))
				{
					isLineCreated = false;
					errorCode = 18;
					EtlRun.log(0, "trouble when using divide operator for values");
				}
				else
				{
					try
					{
						double totalDivide = Double.parseDouble(datasourceLineField) / Double.parseDouble(field.getOperand());
						datasourceLineField = new Double(totalDivide).toString();
					}
					catch (NumberFormatException e)
					{
						isLineCreated = false;
						errorCode = 18;
						EtlRun.log(0, "trouble when using divide operator for values");
					}
				}
			}

			if ("multiply".equals(field.getOperator()))
			{
				try
				{
					double totalMultiply = Double.parseDouble(datasourceLineField) * Double.parseDouble(field.getOperand());
					datasourceLineField = new Double(totalMultiply).toString();
				}
				catch (NumberFormatException e)
				{
					isLineCreated = false;
					errorCode = 19;
				}
			}

			// Each field whose kind is not no takes the next parameter, numberOfStatements + 1,
			// matching the order in which load() wrote one placeholder per field whose use is not
			// no. Plain fields are bound as text and date-typed fields as timestamps; a date
			// before the epoch rejects with 42, and a parse failure binds a null timestamp.
			if (!"no".equals(field.getKind()) && forLoad)
			{
				if("entity".equals(field.getKind()) || "date".equals(field.getKind()))
				{
				}
				else
				{
					if(("date".equals(field.getDataType()))==false)
					{
						getStatement().setString(numberOfStatements + 1, datasourceLineField);
						if(isScriptCreationUse())
						{
							queryInsertColumn.append(field.getColumnName());
							queryInsertValues.append("'");
							queryInsertValues.append(datasourceLineField);
							queryInsertValues.append("'");
						}
					}
					else
					{
						// The Java pattern is rewritten for the script: PostgreSQL TO_TIMESTAMP
						// turns "dd/MM/yyyy HH:mm:ss" into "dd/MM/yyyy HH24:MI:SS", and MySQL
						// STR_TO_DATE turns it into "%d/%m/%Y %H:%i:%s". yyyy is replaced before
						// yy so four-digit years are not split.
						String dateFormatBis = dateFormat;
				    	SimpleDateFormat dateFormat1 = new SimpleDateFormat(dateFormatBis);
						Timestamp tsDataField = null;
						try
						{
							tsDataField = new Timestamp(dateFormat1.parse(datasourceLineField).getTime());
					    	if(tsDataField.before(new Timestamp(0)))
							{
					    		isLineCreated = false;
								errorCode = 42;
							}
						}
						catch (ParseException e1) { EtlRun.log(0, e1.getMessage()); }
						getStatement().setTimestamp(numberOfStatements + 1, tsDataField);
						if(isScriptCreationUse())
						{
							if(createScript.toString().contains("date")==false)
							{
								if(DatabaseHelper.isUsePostgres())
								{
									dateFormatBis = dateFormatBis.replace("HH","HH24");
									dateFormatBis = dateFormatBis.replace("mm","MI");
									dateFormatBis = dateFormatBis.replace("ss","SS");
								}
								
								if(DatabaseHelper.isUseMysql())
								{
									dateFormatBis = dateFormatBis.replace("HH","%H");
									dateFormatBis = dateFormatBis.replace("mm","%i");
									dateFormatBis = dateFormatBis.replace("ss","%s");
									dateFormatBis = dateFormatBis.replace("dd","%d");
									dateFormatBis = dateFormatBis.replace("MM","%m");
									dateFormatBis = dateFormatBis.replace("yyyy","%Y");
									dateFormatBis = dateFormatBis.replace("yy","%y");
								}
								queryInsertColumn.append(field.getColumnName());
								if(DatabaseHelper.isUsePostgres()) queryInsertValues.append("TO_TIMESTAMP('");
								if(DatabaseHelper.isUseMysql()) queryInsertValues.append("STR_TO_DATE('");
								queryInsertValues.append(datasourceLineField);
								queryInsertValues.append("','");
								queryInsertValues.append(dateFormatBis);
								queryInsertValues.append("')");
							}
						}
					}
				}
				
				
				// The entity is inserted first, a no-op when the name already exists, so the id
				// lookup by trimmed name finds a row to bind; the script refers to the id with a
				// subquery on the name instead of a literal.
				if("entity".equals(field.getKind()))
				{
					insertEntity(entity);
					String entityName = entity.trim();

					getStatement().setInt(numberOfStatements + 1, DatabaseHelper.lookupInt("entities", "entity_id", "entity_name", entityName, getConnection()));
					if(isScriptCreationUse())
					{
						if(createScript.toString().contains("entity")==false)
						{
							queryInsertColumn.append("entity_id");
							queryInsertValues.append("(SELECT entity_id FROM entities WHERE entity_name LIKE '");
							queryInsertValues.append(entityName.trim());
							queryInsertValues.append("')");
						}
					}
				}
				if("date".equals(field.getKind()))
				{
					String dateFormatBis = dateFormat;
			    	SimpleDateFormat dateFormat1 = new SimpleDateFormat(dateFormatBis);
					Timestamp tsDataField = null;
					try
					{
						tsDataField = new Timestamp(dateFormat1.parse(datasourceLineField).getTime());
						if(tsDataField.before(new Timestamp(0)))
						{
							isLineCreated = false;
							errorCode = 42;
						}
					}
					catch (ParseException e1) { EtlRun.log(0, e1.getMessage()); }
					getStatement().setTimestamp(numberOfStatements + 1, tsDataField);
					if(isScriptCreationUse())
					{
						if(createScript.toString().contains("date")==false)
						{
							if(DatabaseHelper.isUsePostgres())
							{
								dateFormatBis = dateFormatBis.replace("HH","HH24");
								dateFormatBis = dateFormatBis.replace("mm","MI");
								dateFormatBis = dateFormatBis.replace("ss","SS");
							}
							
							if(DatabaseHelper.isUseMysql())
							{
								dateFormatBis = dateFormatBis.replace("HH","%H");
								dateFormatBis = dateFormatBis.replace("mm","%i");
								dateFormatBis = dateFormatBis.replace("ss","%s");
								dateFormatBis = dateFormatBis.replace("dd","%d");
								dateFormatBis = dateFormatBis.replace("MM","%m");
								dateFormatBis = dateFormatBis.replace("yyyy","%Y");
								dateFormatBis = dateFormatBis.replace("yy","%y");
							}
							queryInsertColumn.append("date");
							if(DatabaseHelper.isUsePostgres()) queryInsertValues.append("TO_TIMESTAMP('");
							if(DatabaseHelper.isUseMysql()) queryInsertValues.append("STR_TO_DATE('");
							queryInsertValues.append(datasourceLineField);
							queryInsertValues.append("','");
							queryInsertValues.append(dateFormatBis);
							queryInsertValues.append("')");
						}
					}
				}
				numberOfStatements++;
			}
			// In the script, a comma follows a column when its kind is not no and a yes field
			// remains from this index on; the last field closes both lists, and stray ",," "(,"
			// and ",)" are removed before the file is written.
			if(isScriptCreationUse() && forLoad)
			{
				if(i!=sizeDataFields-1)
				{
					if(!"no".equals(field.getKind()) && hasYesFieldFrom(i))
					{
						queryInsertColumn.append(",");
						queryInsertValues.append(",");
					}
				}
				else
				{
					queryInsertColumn.append(")");
					queryInsertValues.append(")");
				}
			}
		}
		
		// Example: with everyXLines 3 and firstLineToRead 1, line index 2 is kept (3 % 3 = 0)
		// while index 3 is skipped (4 % 3 = 1). Skipped lines are neither queued nor counted as
		// rejected.
		boolean skippedLine = false;
		if (everyXLines > 0)
		{
			if (((lineIndex + firstLineToRead) % everyXLines) != 0) 
			{
				isLineCreated = false;
				skippedLine = true;
			}
		}
		if(isLineCreated)
		{
			if (connection != null)
			{
				if (isScriptCreationUse())
				{
					// Empty quoted values in the script become SQL null.
					queryInsertColumn = new StringBuilder(queryInsertColumn.toString().replace("''","null"));
					queryInsertValues = new StringBuilder(queryInsertValues.toString().replace("''","null"));
				}
				try
				{
					getStatement().addBatch();
				}
				catch (SQLException e) { EtlRun.log(0, e.getMessage()); }
				
				if(isLineCreated)
				{
					if (isScriptCreationUse())
					{
						String queryInsertRawData = queryInsertColumn.toString() + queryInsertValues.toString();
						queryInsertRawData = queryInsertRawData.replace(getEtlToolName(),scriptTableName);
						queryInsertRawData = queryInsertRawData.replace("(,","(");
						queryInsertRawData = queryInsertRawData.replace(",,",",");
						queryInsertRawData = queryInsertRawData.replace(",)",")");
						writeSqlFile(queryInsertRawData + ";", scriptTableName.toString());
					}
					setRawDataId(getRawDataId() + 1);
				}
			}
		}
		else
		{
			// Error 42, a date before the epoch, is counted but not written to the log file.
			if (!skippedLine)
			{
				setRejectedLines(getRejectedLines() + 1);
				EtlRun.log(0, "line \"", datasourceFileLine, "\" is not created");
				if (forLoad && errorCode != 0 && errorCode != 42)
				{
					writeLog("error number " + errorCode + ": line " + datasourceFileLine + " is not created");
				}
			}
		}
		// Every branch that sets a code also rejects the line, so the exception reports a line
		// whose bookkeeping is already done.
		if (errorCode != 0) throw new EtlException(errorCode);
	}

	private void loadDataFile(String lastLineReadString)
	{
		InputStream datasourceInputStream = null;
		InputStreamReader datasourceInputStreamReader = null;
		BufferedReader datasourceBufferedReader = null;
		String datasourceFileline;
		int lastLineReadValue = firstLineToRead;
		//test if last line read exists (from control file)
		try
		{
			lastLineReadValue = Integer.parseInt(lastLineReadString);
		}
		catch (NumberFormatException e){ lastLineReadValue = 0; }						

		if (lastLineReadValue >= firstLineToRead) lastLineReadValue++;
		else lastLineReadValue = firstLineToRead;
		try
		{
			datasourceInputStream = new FileInputStream(etlDirectory + "/" + lastFileRead);
		}
		catch (IOException e)
		{
			EtlRun.log(0, e.toString());
		}
		if (datasourceInputStream != null)
		{
			try
			{
				int lineNumber = 0;
				datasourceInputStreamReader = new InputStreamReader(datasourceInputStream);
				datasourceBufferedReader = new BufferedReader(datasourceInputStreamReader);
				  							
				while ((datasourceFileline = datasourceBufferedReader.readLine()) != null)
				{
					// Blank lines are skipped but still counted, so lineNumber always refers to
					// the physical line in the file.
					if (lineNumber >= lastLineReadValue && "".equals(datasourceFileline.trim()) == false)
					{
						try
						{
							createRawData(datasourceFileline, lineNumber, true);
							int batchSize = batchLines == 0 ? 1 : batchLines;
							int lineStep = everyXLines == 0 ? 1 : everyXLines;
							if ((lineNumber % (batchSize * lineStep)) == 0)
							{
								statement.executeBatch();
								statement.clearParameters();
								statement.clearBatch();
								new BatchCheckpoint(this, lastFileRead, lineNumber);
							}
						}
						catch (BatchUpdateException e)
						{
							// Duplicate-key failures, MySQL error 1062 or PostgreSQL SQLSTATE
							// 23505, are logged and counted as rejected; any other batch failure
							// is logged with the driver's chained exception.
							if ((DatabaseHelper.useMysql && e.getErrorCode() == 1062) || (DatabaseHelper.usePostgres && "23505".equals(e.getSQLState())))
							{
								writeLog(e.getMessage());
								rejectedLines++;
							}
							else
							{
								try
								{
									throw new EtlException(43);
								}
								catch (EtlException be)
								{
									writeLog("Trouble with batch mode: " + e.getNextException());
								}
							}
						}
						catch (EtlException er) { er.printStackTrace(); }
						catch (SQLException e) { EtlRun.log(0, e.getMessage()); }
						EtlRun.log(1, lineNumber, " ", datasourceFileline, " is read\n");
					}
					lineNumber++;
				}
				datasourceBufferedReader.close();
				datasourceInputStream.close();
				datasourceInputStreamReader.close();
				// Sends rows still queued after the last multiple; the checkpoint gets the last
				// physical line index, which is -1 for an empty file.
				try
				{
					statement.executeBatch();
					statement.clearParameters();
					statement.clearBatch();
					new BatchCheckpoint(this, lastFileRead, lineNumber - 1);
				}
				catch (BatchUpdateException e)
				{
					try
					{
						throw new EtlException(43);
					}
					catch (EtlException ex)	{ writeLog("Trouble with batch mode: " + e.getNextException()); }
				}
				catch (SQLException e) { EtlRun.log(0, e.getMessage()); }
				System.out.println("All the datasource file " + lastFileRead + " is read.");
				System.out.println("You can close the EtlTool window.");
				if (connection != null)
				{
					try
					{
						Statement statement = getConnection().createStatement();
						// VACUUM is PostgreSQL syntax; an error from it is ignored.
						if (etlToolName != null) statement.execute("VACUUM FULL " + etlToolName + ";");					
						DatabaseHelper.closeStatement(statement);
					}
					catch (SQLException se) { System.out.print(""); }
				}
			}
			catch (IOException e)
			{
				EtlRun.log(2, e.toString());
			}
		}
	}

	/**
	 * Runs one whole load from a control file path; a null path does nothing and an unmarshalling
	 * error returns after logging. The connection and statement opened here are shared by every
	 * later step and are closed and cleared at the end, so the next call prepares a fresh
	 * statement.
	 */
	public static void load(String controlFile)
	{
		if (controlFile != null)
		{
			File loadFile = new File(controlFile);
			try
			{
				JAXBContext context = JAXBContext.newInstance(EtlTool.class);
				Unmarshaller unmarshaller = context.createUnmarshaller();
				loader = (EtlTool)unmarshaller.unmarshal(loadFile);
			}
			catch(JAXBException | IllegalArgumentException e) { EtlRun.log(0, e.getMessage()); return; }
			
			if (loader.scriptCreationMode != null && ("".equals(loader.scriptCreationMode) == false) && loader.scriptCreationMode.contains("none") == false)
			{
				loader.scriptCreationUse = true;
			}
			else loader.scriptCreationUse = false;

			if(EtlRun.isDebugEnabled() && EtlRun.getDebugLevel() > 0)
			{
				System.out.println("EtlTool name: " + loader.etlToolName);
				System.out.println("EtlTool folder: " + loader.etlDirectory);
				System.out.println("EtlTool date format: " + loader.dateFormat);
				System.out.println("First line to read: " + loader.firstLineToRead);
				System.out.println("Last file read: " + loader.lastFileRead);
				System.out.println("Last line read: " + loader.lastLineRead);
				System.out.println("Every x lines: " + loader.everyXLines);
				System.out.println("Script creation mode: " + loader.scriptCreationMode);
				System.out.println("Script creation use: " + loader.scriptCreationUse);
				System.out.println("Float precision: " + loader.floatPrecision);
				System.out.println("Database url: " + loader.databaseUrl);
				System.out.println("Database user: " + loader.databaseUser);
				// The password is masked, not printed, even in debug output.
				System.out.println("Database password: " + (loader.databasePassword == null ? null : "********"));
			}
			
			//open a connection to database; created only one time here
			loader.connection = DatabaseHelper.openConnection(loader);
			DatabaseHelper.createIntervalFunction(loader);
			EtlRun.log(1, "Establishing global connection");
			// New rows get identifiers continuing from the table's next key value.
			loader.rawDataId = DatabaseHelper.nextKeyValue(loader.etlToolName, "raw_data_id", loader.connection);
			int nbFields = loader.fields.size();
			// Builds the column list in field order, using date for the date field, entity_id for
			// the entity field and the name otherwise, and skips fields whose use is no. Example:
			// region as entity, day as date, skip as no, amount as yes gives "INSERT INTO
			// t(entity_id,date,amount) VALUES(?,?,?);".
			StringBuilder queryInsertString = new StringBuilder();
			StringBuilder queryValuesString = new StringBuilder();
			queryInsertString.append("INSERT INTO ").append(loader.etlToolName).append("(");
			queryValuesString.append(" VALUES(");
			for (int i = 0; i < nbFields; i++)
			{
				FieldDef field = loader.fields.get(i);
				if (!"no".equals(field.use))
				{
					String kindName;
					if ("date".equals(field.use)) kindName = "date";
					else
						if ("entity".equals(field.use)) kindName = "entity_id";
						else kindName = field.name;
					queryInsertString.append(kindName);				
					queryValuesString.append("?");
					if(loader.fields.subList(i + 1, nbFields).stream().anyMatch(later -> !"no".equals(later.use)))
					{
						queryInsertString.append(",");
						queryValuesString.append(",");
					}
				}
				EtlRun.log(1, field.name, " ", field.value, " ", field.use, " ", field.operator, " ", field.operand, " ", field.type);
			}
			queryInsertString.append(")");
			queryValuesString.append(");");
			
			// Prepared once per load; with auto-commit on, each executed batch is committed
			// without an explicit commit here.
			if (loader.statement == null)
			{
				try
				{
					String query = queryInsertString.append(queryValuesString).toString();
					EtlRun.log(0, query);
					loader.connection.setAutoCommit(true);
					loader.statement = loader.connection.prepareStatement(query);
				}
				catch (SQLException e) { EtlRun.log(0, e.getMessage()); }
			}

			// The unique constraint on entity_name is what makes insertEntity a no-op for names
			// already stored, since the duplicate insert fails and its error is ignored.
			if (!DatabaseHelper.tableExists("entities", loader.connection, false))
			{
				if (loader.connection != null)
				{
					Statement statement = null;
					try
					{
						statement = loader.connection.createStatement();
						if (DatabaseHelper.usePostgres)
						{
							statement.executeUpdate("CREATE TABLE entities(entity_id integer NOT NULL,entity_name text, CONSTRAINT pk_entity_id PRIMARY KEY (entity_id), CONSTRAINT un_entity_name UNIQUE (entity_name)) WITHOUT OIDS;");
							statement.executeUpdate("ALTER TABLE entities OWNER TO " + DatabaseHelper.readConfigValue("user") + ";");
						}
						if (DatabaseHelper.useMysql)
						{
							statement.executeUpdate("CREATE TABLE entities(entity_id integer NOT NULL AUTO_INCREMENT,entity_name VARCHAR(128), CONSTRAINT pk_entity_id PRIMARY KEY (entity_id), CONSTRAINT un_entity_name UNIQUE (entity_name));");
						}
					}
					catch (SQLException se) { EtlRun.log(0, "Table entities is created"); }
					try
					{
						statement.executeQuery("CREATE INDEX idx_entities ON entities USING btree (entity_name);");
					}
					catch (SQLException e1) { EtlRun.log(2, "Index for entities is created"); }
					finally { DatabaseHelper.closeStatement(statement); }
				}
				else EtlRun.log(2, "Can not open a connection to database");
			}
			
			// Group tables are created when absent; entities_to_groups references both
			// entities_groups and entities, so it is created after them.
			if(DatabaseHelper.tableExists("entities_groups", loader.connection, false)==false)
			{
				if (loader.connection != null)
				{
					Statement statement = null;
					try
					{
						statement = loader.connection.createStatement();
						if (DatabaseHelper.usePostgres)
						{
							try
							{
								statement.executeUpdate("CREATE TABLE entities_groups(entities_group_id INTEGER NOT NULL, entities_group_name text NOT NULL, CONSTRAINT pk_entities_group_id PRIMARY KEY (entities_group_id), CONSTRAINT un_entities_group_name UNIQUE (entities_group_name)) WITHOUT OIDS;");
								statement.executeUpdate("ALTER TABLE entities_groups OWNER TO "+DatabaseHelper.readConfigValue("user")+";");
							}
							catch (SQLException e) { EtlRun.log(0, "Table entities_groups is created"); }
							try {statement.executeUpdate("CREATE INDEX idx_entities_groups ON entities_groups USING btree(entities_group_name);");}
							catch (SQLException e1) { EtlRun.log(2, "entities_groups index created"); }
						}

						if (DatabaseHelper.useMysql)
						{
							try
							{
								statement.executeUpdate("CREATE TABLE entities_groups(entities_group_id INTEGER NOT NULL AUTO_INCREMENT, entities_group_name VARCHAR(128) NOT NULL, CONSTRAINT pk_entities_group_id PRIMARY KEY (entities_group_id), CONSTRAINT un_entities_group_name UNIQUE (entities_group_name));");
							}
							catch(SQLException e) { EtlRun.log(0, "Table entities_groups is created"); }
						}
					}
					catch (SQLException ex) { System.out.print(""); }
					finally { DatabaseHelper.closeStatement(statement); }
				}
			}
			
			if(DatabaseHelper.tableExists("entities_to_groups", loader.connection, false)==false)
			{
				if (loader.connection != null)
				{
					Statement statement = null;
					if (DatabaseHelper.usePostgres)
					{
						try
						{
							statement = loader.connection.createStatement();
							statement.executeUpdate("CREATE TABLE entities_to_groups(entities_group_id INTEGER NOT NULL, entity_id integer NOT NULL, CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), CONSTRAINT fk_entities_group_id FOREIGN KEY (entities_group_id) REFERENCES entities_groups (entities_group_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT fk_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id)) WITHOUT OIDS;");
							statement.executeUpdate("ALTER TABLE entities_to_groups OWNER TO " + DatabaseHelper.readConfigValue("user") + ";");
							EtlRun.log(0, "Table entities_to_groups is created");
						}
						catch (SQLException e) { System.out.print(""); }
						finally { DatabaseHelper.closeStatement(statement); }
					}
					if (DatabaseHelper.useMysql)
					{
						try
						{
							statement = loader.connection.createStatement();
							statement.executeUpdate("CREATE TABLE entities_to_groups(entities_group_id INTEGER NOT NULL AUTO_INCREMENT, entity_id integer NOT NULL, CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), CONSTRAINT fk_entities_group_id FOREIGN KEY (entities_group_id) REFERENCES entities_groups (entities_group_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT fk_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id));");
						}
						catch (SQLException e) { EtlRun.log(0, "Table entities_to_groups is created"); }
						finally { DatabaseHelper.closeStatement(statement); }
					}
				}
			}
			
			// The registry table and, on PostgreSQL, the function that removes a registry row and
			// its trigger once the named table is gone; both are created here before createTable
			// registers the target table and attaches the trigger.
			if(DatabaseHelper.tableExists("etltool_tables", loader.connection, false)==false)
			{
				if (loader.connection != null)
				{
					Statement statement = null;
					try
					{
						statement = loader.connection.createStatement();
						if (DatabaseHelper.usePostgres)
						{
							statement.executeUpdate("CREATE TABLE etltool_tables(table_id integer NOT NULL, CONSTRAINT pk_table_id PRIMARY KEY (table_id), CONSTRAINT un_table_name UNIQUE (table_name), table_name text) WITHOUT OIDS;");
							statement.executeUpdate("ALTER TABLE etltool_tables OWNER TO " + DatabaseHelper.readConfigValue("user") + ";");
						}
						if (DatabaseHelper.useMysql)
						{
							statement.executeUpdate("CREATE TABLE etltool_tables(table_id integer NOT NULL AUTO_INCREMENT, CONSTRAINT pk_table_id PRIMARY KEY (table_id), CONSTRAINT un_table_name UNIQUE (table_name), table_name VARCHAR(128));");
						}
					}
					catch (SQLException e) { EtlRun.log(0, "Table etltool_tables is created"); }
					
					if (DatabaseHelper.usePostgres)
					{						
						try
						{
							statement.executeUpdate("CREATE OR REPLACE FUNCTION fct_delete_etltool_table_line()\n" +
								"RETURNS trigger AS\n" +
								"$BODY$DECLARE\n" +
								"var integer;\n" +
								"BEGIN\n" +
								"var = (SELECT COUNT(*) FROM pg_tables WHERE tablename LIKE TG_ARGV[0]);\n" +
								"IF var = 0 THEN\n" +
								"  DELETE FROM ETLTOOL_TABLES WHERE TABLE_NAME LIKE TG_ARGV[0];\n" +
								"  EXECUTE 'DROP TRIGGER tger_delete_'||TG_ARGV[0]||'_table ON ETLTOOL_TABLES';\n" +
								"END IF;\n" +
								"RETURN NEW;\n" +
								"END;$BODY$\n" +
								"LANGUAGE 'plpgsql' VOLATILE;\n");
							statement.executeUpdate("ALTER FUNCTION fct_delete_etltool_table_line() OWNER TO " + DatabaseHelper.readConfigValue("user") + ";");
							statement.executeUpdate("GRANT EXECUTE ON FUNCTION fct_delete_etltool_table_line() TO " + DatabaseHelper.readConfigValue("user") + ";");
						}
						catch (SQLException e) { System.out.print(""); }						
					}
					DatabaseHelper.closeStatement(statement);
				}
				else EtlRun.log(2, "Can not open a connection to database");
			}
			
			// The target table is only created when absent; an existing table keeps its columns
			// even if the control file's fields have changed.
			if (DatabaseHelper.tableExists(loader.etlToolName, loader.connection, false) == false) loader.createTable();
			else EtlRun.log(0, "Table ", loader.etlToolName, " already exists");			
			try
			{
				// Directory path
				File directory = new File(loader.etlDirectory);
				String[] files = directory.list();
				int nbFiles = 0;
				if (files != null) nbFiles = files.length;
				
				// Get all the files from a directory	
				if(files == null) System.out.println("Directory does not exist or is not a Directory");
				else
				{
					// Each .xls file without a matching .txt is converted first, e.g. "report.xls"
					// is checked against "report.txt"; the directory is listed again afterwards so
					// converted files are included.
					for(int i = 0; i < nbFiles; i++)
					{
						String file = files[i];
						File textFile = new File(loader.etlDirectory + "/" + file.replace("xls", "txt"));
						if (file != null && file.endsWith(".xls")) if(textFile.exists() == false) ExcelToTextConverter.convertExcelToText(new File(loader.etlDirectory + "/" + files[i]), loader);
					}					        
					String[] listOfDatasourceFiles = directory.list();
					//files are read in name order, as last_file_read is compared by name
					Arrays.sort(listOfDatasourceFiles);
					//for each datasource file
					for (String datasourceFileName : listOfDatasourceFiles)
					{
						if (datasourceFileName != null && (datasourceFileName.endsWith(".txt") || datasourceFileName.endsWith(".csv")))
						{
							if (EtlRun.isDebugEnabled()) System.out.println("file to read:" + datasourceFileName + " last file read: " + loader.lastFileRead);
							
							// Clearing the start time makes log stamps and the elapsed time apply
							// to this file; the writeLog call just below sets it again.
							loader.startTime = null;
							loader.writeLog("file " + datasourceFileName + " is read");
							if (datasourceFileName != null && (loader.lastFileRead == null || loader.lastFileRead.compareTo(datasourceFileName) < 0 || loader.lastFileRead.length() == 0))
							{
								loader.lastFileRead = datasourceFileName;
								loader.setLastLineRead(0);
							}
							if (loader.lastFileRead != null && loader.lastFileRead.equals(datasourceFileName))
							{
								if (EtlRun.isDebugEnabled()) System.out.println(datasourceFileName + " " + loader.lastLineRead);
								loader.lastFileRead = datasourceFileName;
								loader.rejectedLines = 0;
								loader.loadDataFile(String.valueOf(loader.lastLineRead));
								if (loader.rejectedLines == 0) loader.writeLog("No rejected line in file \"" + datasourceFileName + "\"");
								else
								{
									if (loader.rejectedLines == 1) loader.writeLog("1 rejected line in file \"" + datasourceFileName + "\"");
									else loader.writeLog(loader.rejectedLines + " rejected lines in file \"" + datasourceFileName + "\"");
								}
								// Integer division gives whole seconds, e.g. 2500 ms is logged as
								// 2.
								loader.writeLog("Elapsed time: " + ((new Date().getTime() - loader.startTime.getTime()) / 1000) + " second(s)");
								loader.writeLog("");
							}
						}
					}
				}
			}
			catch (Exception e) { EtlRun.log(0, e.getMessage()); }
			DatabaseHelper.closeStatement(loader.statement);
			loader.statement = null;
			DatabaseHelper.closeConnection(loader.connection);
			loader.connection = null;
		}
	}

	/**
	 * Overwrites control_file.xml in etlDirectory with an inline DTD and attributes named like the
	 * XmlAttribute setters, so load() can read the file back. The file name and line number come
	 * from the arguments rather than from this instance's fields; the optional attributes are
	 * written only when above zero or non-empty, and only the operand has its double quotes
	 * written as &#34;.
	 */
	public final void writeControlFile(String lastFileRead, int numberOfLine)
	{
		int nbFields;
		if (etlDirectory != null)
		{
			FileWriter fileWriter = null;
			try
			{
				int i = 0;
				nbFields = fields.size();
				fileWriter = new FileWriter(etlDirectory + "/control_file.xml");
				fileWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
				fileWriter.append("<!DOCTYPE control [\n");
				fileWriter.append("<!ELEMENT control (field+)>\n");
				fileWriter.append("\t<!ELEMENT field (#PCDATA)>\n");
				fileWriter.append("\n\t<!ATTLIST control \n");
				fileWriter.append("\tetltool_name CDATA #REQUIRED\n");
				fileWriter.append("\tetltool_directory CDATA #REQUIRED\n");
				fileWriter.append("\tetltool_date_format CDATA #REQUIRED\n");
				fileWriter.append("\tfirst_line_to_read CDATA #REQUIRED\n");
				fileWriter.append("\tlast_file_read CDATA #REQUIRED\n");
				fileWriter.append("\tlast_line_read CDATA #REQUIRED\n");
				fileWriter.append("\tevery_x_lines CDATA #IMPLIED\n");
				fileWriter.append("\tscript_creation_mode CDATA #IMPLIED\n");
				fileWriter.append("\tfloat_precision CDATA #IMPLIED\n");
				fileWriter.append("\tdatabase_url CDATA #IMPLIED\n");
				fileWriter.append("\tdatabase_user CDATA #IMPLIED\n");
				fileWriter.append("\tdatabase_password CDATA #IMPLIED\n");
				fileWriter.append("\tbatch_lines CDATA #IMPLIED>\n");
				fileWriter.append("\n\t<!ATTLIST field \n");
				fileWriter.append("\tname CDATA #REQUIRED\n");
				fileWriter.append("\tuse CDATA #REQUIRED\n");
				fileWriter.append("\toperator CDATA #REQUIRED\n");
				fileWriter.append("\toperand CDATA #REQUIRED\n");
				fileWriter.append("\ttype CDATA #REQUIRED\n");
				fileWriter.append("\tmode CDATA #IMPLIED>\n");
				fileWriter.append("]>\n");
				fileWriter.append("<control etltool_name=\"");
				fileWriter.append(etlToolName);
				fileWriter.append("\" etltool_directory=\"");
				fileWriter.append(etlDirectory);
				fileWriter.append("\" etltool_date_format=\"");
				fileWriter.append(dateFormat);
				fileWriter.append("\" first_line_to_read=\"");
				fileWriter.append(String.valueOf(firstLineToRead));
				fileWriter.append("\" last_file_read=\"");
				fileWriter.append(lastFileRead);
				fileWriter.append("\" last_line_read=\"");
				fileWriter.append(String.valueOf(numberOfLine));
				fileWriter.append("\"");
				if (everyXLines > 0)
				{
					fileWriter.append(" every_x_lines=\"");
					fileWriter.append(String.valueOf(everyXLines));
					fileWriter.append("\"");
				}
				if (scriptCreationMode != null && !"".equals(scriptCreationMode))
				{
					fileWriter.append(" script_creation_mode=\"");
					fileWriter.append(scriptCreationMode);
					fileWriter.append("\"");
				}
				if (floatPrecision != null && !"".equals(floatPrecision))
				{
					fileWriter.append(" float_precision=\"");
					fileWriter.append(floatPrecision);
					fileWriter.append("\"");
				}
				if (databaseUrl != null && !"".equals(databaseUrl))
				{
					fileWriter.append(" database_url=\"");
					fileWriter.append(databaseUrl);
					fileWriter.append("\"");
				}
				if (databaseUser != null && !"".equals(databaseUser))
				{
					fileWriter.append(" database_user=\"");
					fileWriter.append(databaseUser);
					fileWriter.append("\"");
				}
				if (databasePassword != null && !"".equals(databasePassword))
				{
					fileWriter.append(" database_password=\"");
					fileWriter.append(databasePassword);
					fileWriter.append("\"");
				}
				if (batchLines > 0)
				{
					fileWriter.append(" batch_lines=\"");
					fileWriter.append(String.valueOf(batchLines));
					fileWriter.append("\"");
				}
				fileWriter.append(">\n");
				while (i < nbFields)
				{
					FieldDef field = fields.get(i++);
					fileWriter.append("\t<field name=\"");
					fileWriter.append(field.name);
					fileWriter.append("\" use=\"");
					fileWriter.append(field.use);
					fileWriter.append("\" operator=\"");
					fileWriter.append(field.operator);
					fileWriter.append("\" operand=\"");
					fileWriter.append(field.operand.replace("\"","&#34;"));
					fileWriter.append("\"");
					fileWriter.append(" type=\"");
					fileWriter.append(field.type);
					fileWriter.append("\" mode=\"");
					fileWriter.append(field.mode);
					fileWriter.append("\"></field>\n");
				}
				fileWriter.append("</control>\n");
				EtlRun.log(0, "Writing control_file.xml for EtlTool ", etlToolName);
			}
			catch (IOException e) { EtlRun.log(1, "Can not write control_file.xml in ", etlDirectory); }
			finally
			{
				try
				{
					if (fileWriter != null) fileWriter.close();
				}
				catch (IOException e) { EtlRun.log(0, e.getMessage()); }
			}
		}
	}

	/**
	 * @param lastLineRead the lastLineRead to set
	 */
	@XmlAttribute(name="last_line_read")
	public final void setLastLineRead(int lastLineRead)
	{
		// Read by load() as the line after which the current file resumes; load() resets it to 0
		// when a newer file becomes current.
		this.lastLineRead = lastLineRead;
	}
		
	/**
	 * @param batchLines the batchLines to set
	 */
	@XmlAttribute(name="batch_lines")
	public final void setBatchLines(int batchLines)
	{
		// Zero or less is treated as one line per batch by loadDataFile and leaves the attribute
		// out of writeControlFile's output.
		this.batchLines = batchLines;
	}
}
