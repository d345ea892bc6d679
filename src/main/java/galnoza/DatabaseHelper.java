/*
 * Opens JDBC connections for an EtlTool and runs small helper queries over them. openConnection
 * reads database_url, database_user and database_password from the control element of
 * control_file.xml in the tool's directory. When any of the three is missing, it takes all three
 * from a postgresql element in a fixed global config file. It then loads a PostgreSQL or MySQL
 * driver chosen from the URL and records that choice in the static usePostgres and useMysql flags.
 * lookupInt, nextKeyValue, openSortedQuery and createIntervalFunction read those flags to pick
 * their SQL or statement type, so they follow the most recent openConnection call.
 */
package galnoza;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class DatabaseHelper {
	
	/**
	 * Set by hasMysqlConnector to the first matching lib entry; it stays null until a match is
	 * found.
	 */
	static String connectorJarName;
	/**
	 * Both flags are reset at the start of each openConnection and then set from the URL, so they
	 * describe only the most recently opened connection.
	 */
	static boolean usePostgres=false;
	static boolean useMysql=false;
	
	/**
	 * Returns the value of the attribute named valueToRead on the first postgresql element of the
	 * config file, or null when the file is missing, fails to parse or lacks that attribute. The
	 * pg file is tried first, and the my file only when the pg file does not exist; the same
	 * element name is read in both.
	 */
	public static String readConfigValue(final String valueToRead) {
		String retour=null;
		
		String configfileName;
		// indexOf equal to 0 means the upper-cased OS name starts with WINDOWS, as in "WINDOWS
		// 10".
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == 0) {
			configfileName="C:\\benetl\\benetl_pg.xml";
		} else {
			configfileName="/opt/benetl/benetl_pg.xml";
		}

		File fichierConfig = new File(configfileName);
		
		if (!fichierConfig.exists()){
			if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == 0) {
				configfileName="C:\\benetl\\benetl_my.xml";
			} else {
				configfileName="/opt/benetl/benetl_my.xml";
			}
			
			fichierConfig = new File(configfileName);
		}
		
		if (fichierConfig.exists()) {

			DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
			fabrique.setNamespaceAware(true);
			// Validation is on, and external general entities are switched off so they are not
			// included while parsing.
			fabrique.setValidating(true);
			try {
				fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
				DocumentBuilder constructeur = fabrique.newDocumentBuilder();
				try {
					Document document = constructeur.parse(fichierConfig);
					NamedNodeMap attributes=null;
					int nbAttributes=0;
					
					if (document.getElementsByTagName("postgresql")!=null){
						NodeList list = document.getElementsByTagName("postgresql");
						attributes=list.item(0).getAttributes();
						nbAttributes=attributes.getLength();
					}

					// Attribute names are matched exactly and case-sensitively, so "url" does not
					// match "URL".
					for (int j=0; j<nbAttributes; j++){
						if (attributes.item(j).getNodeName().equals(valueToRead)) {
							retour=attributes.item(j).getNodeValue();
						}
					}
				} catch (IOException ioe) {
					EtlRun.log(0, "The control file is not read");
				} catch (SAXException e) {
					EtlRun.log(0, "There is an error when parsing the control file");
				} finally {
					// reset runs whether parsing succeeded or failed, returning the builder to its
					// initial state.
					constructeur.reset();
				}
			} catch (ParserConfigurationException pce) {
				EtlRun.log(1,"Trouble with parser configuration");
			}
		}

		return retour;
	}
	
	/**
	 * Lists the fixed lib folder and returns true on the first name containing mysql-connector,
	 * storing that name. File.list gives no guaranteed order, so with several matching jars the
	 * one chosen is not fixed. A missing folder prints a message and yields false.
	 */
	public static boolean hasMysqlConnector() {
		// we need to get the jar file name of the MySql connector
			File folder;
			if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == 0) {
				folder = new File("C:\\benetl\\lib");
			} else {
				folder = new File("/opt/benetl/lib");
			}
			int length = 0;
			String fileName = null;
			String[] files = folder.list();
		    if (files!=null)
		      length = files.length;
		    else System.out.println("Directory does not exist or is not a Directory");
		    for (int i = 0; i < length; i++) {
		      fileName = files[i];
		      if (fileName!=null && fileName.contains("mysql-connector")) {
		    	  connectorJarName=fileName;
		    	  return true;
		      }
		    }
		    return false;
	}
	
	
	/**
	 * Returns an open Connection, or null. Control-file values are used only when all three are
	 * present. Otherwise url, user and password all come from the global config; for example, a
	 * control file with url and user but no password uses the config's url and user as well.
	 */
	public static Connection openConnection(final EtlTool instance) {
		
		Connection conn = null;
		Properties props = null;
		String url = null;
		String user = null;
		String pwd = null;
		// Reset here so that a URL naming neither database leaves both flags false instead of
		// keeping the previous connection's dialect.
		usePostgres = false;
		useMysql = false;

		File controlFile = new File(new StringBuilder().append(instance.etlDirectory).append("/control_file.xml").toString());
		if (controlFile.exists()) {
			DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
			fabrique.setNamespaceAware(true);
			fabrique.setValidating(true);

			try {
				fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
				DocumentBuilder constructeur = fabrique.newDocumentBuilder();
				try {
					Document document = constructeur.parse(controlFile);

					NodeList racine = document.getElementsByTagName("control");
					EtlRun.log(0, "Entering ", racine.item(0).getNodeName());

					NamedNodeMap attributes = racine.item(0).getAttributes();
					int nbAttributes = attributes.getLength();

					for (int j = 0; j < nbAttributes; j++) {
						if ("database_url".equals(attributes.item(j).getNodeName())) {
							url = attributes.item(j).getNodeValue();
							EtlRun.log(0, "EtlTool database url: ", url);
						}

						if ("database_user".equals(attributes.item(j).getNodeName())) {
							user = attributes.item(j).getNodeValue();
							EtlRun.log(0, "EtlTool database user: ", user);
						}

						if ("database_password".equals(attributes.item(j).getNodeName())) {
							pwd = attributes.item(j).getNodeValue();
							// The password itself is never logged, only a mask.
							EtlRun.log(0, "EtlTool database password: ", "********");
						}
					}

				} catch (IOException ioe) {
					EtlRun.log(1, "The control file is not read");
				} catch (SAXException e) {
					EtlRun.log(1, "There is an error when parsing the control file");
				} finally {
					constructeur.reset();
				}
			} catch (ParserConfigurationException pce) {
				EtlRun.log(2,"Trouble with parser configuration");
			}
		}

		final boolean fromConfig = url == null || user == null || pwd == null;
		if (fromConfig) {
			url = readConfigValue("url");
			if (url==null) {
				System.err.println("No Benetl configuration (benetl_pg.xml or benetl_my.xml) found");
				// With no URL from either source, nothing more can be tried, so null is returned
				// before any driver is loaded.
				return null;
			}
		}
			
			try {
				// The dialect is decided by a substring of the lower-cased URL. postgresql is
				// checked first, so a URL containing both words counts as PostgreSQL. A URL with
				// neither loads no driver here and leaves both flags false.
				if (url.toLowerCase().contains("postgresql")) {
					// Chargement du driver postgres
					 Class.forName("org.postgresql.Driver");
					usePostgres = true;
				} else if (url.toLowerCase().contains("mysql")) {
					// If a mysql-connector jar is in the lib folder, that driver class is loaded;
					// otherwise the twz1 driver class is loaded.
					if (hasMysqlConnector() == true) {
						// Chargement du driver mysql
						Class.forName("com.mysql.jdbc.Driver").newInstance();
					}
					else {
						 Class.forName("twz1.jdbc.mysql.jdbcMysqlDriver");
					}
					
					// Reached only when the driver class loaded; a ClassNotFoundException jumps to
					// the catch and leaves the flag false.
					useMysql = true;
				}
				
				
			} catch (ClassNotFoundException e) {
				System.out.println("Can not find postgreSQL or MySQL jdbc driver");
			}  catch (InstantiationException | IllegalAccessException e) {
				System.out.println("Trouble with MySQL jdbc driver");;
			}
		// Whenever the URL came from the config, user and password are taken from it too,
		// replacing any values the control file supplied.
		if (fromConfig) {
			user = readConfigValue("user");
			pwd = readConfigValue("password");
		}
		
		// If any of the three values is still null, no connection is attempted and null is
		// returned.
		if (url != null && user != null && pwd != null) {
			// Ouverture de la connexion
			props = new Properties();
			props.setProperty("url", url);
			props.setProperty("user", user);
			props.setProperty("password", pwd);

			try {
				conn = DriverManager.getConnection(url, props);
			} catch (SQLException ex) {
				EtlRun.log(2,ex.getMessage());
			}
		}
		return conn;
	}

	/**
	 * The close helpers accept null and catch SQLException from close, printing only an empty
	 * string, so cleanup in finally blocks never throws.
	 */
	public static void closeConnection(final Connection conn) {
		if (conn != null) {
			try {
				conn.close();
				EtlRun.log(2, "Connection is closed");
			} catch (SQLException ignored) {
				System.out.print("");
			}
		}
	}

	public static void closeStatement(final Statement st) {
		if (st != null) {
			try {
				st.close();
				EtlRun.log(2, "Statement is closed");
			} catch (SQLException ignored) {
				System.out.print("");
			}
		}
	}

	public static void closeResultSet(final ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
				EtlRun.log(2, "Resultset is closed");
			} catch (SQLException ignored) {
				System.out.print("");
			}
		}
	}

	/**
	 * Checks that the table can be queried; a failing query is logged as a missing table.
	 */
	public static boolean tableExists(final String tableName, final Connection conn, final boolean countRows) {
		// Stays false when conn is null or the COUNT query throws.
		Statement st = null;
		ResultSet rs = null;
		boolean result = false;

		if (conn != null) {
			try {
				st = conn.createStatement();
				// The table name is placed into the SQL text as given, not bound as a parameter.
				rs = st.executeQuery(new StringBuilder().append("SELECT COUNT(*) FROM ").append(tableName).append(";").toString());

				if (rs != null) {
					if (countRows && rs.next() && rs.getInt(1) > 0) {
						result = true;
					} else {
						result = true;
					}
				}

			} catch (SQLException ex) {
				EtlRun.log(1,"Database ", tableName, " does not exist");
			} finally {
				closeResultSet(rs);
				closeStatement(st);
			}
		} else {
			EtlRun.log(2,"Can not open a connection to database");
		}

		return result;
	}

	/**
	 * Reads an int field from the row where the given column equals the value; 1 when nothing is read.
	 */
	public static int lookupInt(final String tableName, final String fieldName, final String where, final String value,
			final Connection conn) {

		Statement st = null;
		ResultSet rs = null;
		// The default of 1 is returned when conn is null, no row matches or the query fails.
		int result = 1;

		if (conn != null) {
			try {
				String literal = value;
				if (literal != null) {
					// keep the value inside the SQL string literal
					if (useMysql) {
						// MySQL treats backslash as an escape inside string literals, so
						// backslashes are doubled first. Single quotes are then doubled for both
						// dialects, so O'Brien becomes O''Brien. Doing backslashes first keeps the
						// added quotes untouched.
						literal = literal.replace("\\", "\\\\");
					}
					literal = literal.replace("'", "''");
				}
				final StringBuilder query = new StringBuilder();
				// fieldName, tableName and where go into the SQL as given; only value is escaped.
				query.append("SELECT ").append(fieldName).append(" FROM ");
				query.append(tableName).append(" WHERE ").append(where);
				// A null value is appended as the text null, which gives WHERE col='null'.
				query.append("='").append(literal).append("';");
				st = conn.createStatement();
				rs = st.executeQuery(query.toString());
				if (rs != null && rs.next()) {
					// Only the first row is read, and getInt returns 0 for an SQL NULL.
					result = rs.getInt(1);
				}

			} catch (SQLException ignored) {
				System.out.print("");
			} finally {
				closeResultSet(rs);
				closeStatement(st);
			}
		}
		return result;
	}

	/**
	 * Returns the next key value for the field; 1 when it cannot be read.
	 */
	public static int nextKeyValue(final String tableName, final String fieldName, final Connection conn) {
		Statement st = null;
		ResultSet rs = null;
		int result = 1;

		if (conn != null) {
			try {
				String query = null;
				if (usePostgres){
					// On PostgreSQL this yields 1 when the field has no non-null values and MAX+1
					// otherwise, so keys 3 and 7 give 8.
					query = new StringBuilder().append("SELECT CASE WHEN COUNT(").append(fieldName)
						.append(")=0 THEN 1 ELSE MAX(").append(fieldName).append(")+1 END FROM ")
						.append(tableName).append(";").toString();
				}
				if (useMysql){
					// On MySQL this yields the count of non-null values, so keys 3 and 7 give 2.
					query = new StringBuilder().append("SELECT COUNT(").append(fieldName)
						.append(") FROM ")
						.append(tableName).append(";").toString();
				}
				st = conn.createStatement();
				rs = st.executeQuery(query);
				if (rs != null && rs.next()) {
					result = rs.getInt(1);
				}

			} catch (SQLException ignored) {
				System.out.print("");
			} finally {
				closeResultSet(rs);
				closeStatement(st);
			}
		}
		return result;
	}
	
	/**
	 * Opens a query on the field, limited to a "from-to" range if one is given, sorted in the given order.
	 */
	public static ResultSet openSortedQuery(final String tableName, final String fieldName, final String fieldRange, final String fieldOrder,
			final Connection conn) {
		PreparedStatement st = null;
		ResultSet rs = null;

		if (conn != null) {
			try {
				String query;
				String[] interval = null;
				query = new StringBuilder().append("SELECT ").append(fieldName).append(" FROM ")
						.append(tableName).toString();
				// A range such as "A-C" is split on '-' into bounds "A%" and "C%". Rows are kept
				// when the upper-cased field is >= "A%" and either <= "C%" or LIKE "C%". The LIKE
				// test also admits values starting with C that sort above "C%". The bounds
				// themselves are not upper-cased.
				if (fieldRange!=null && !"".equals(fieldRange) && fieldRange.contains("-")){
					interval = fieldRange.split("-");
					interval[0] = interval[0].concat("%");
					interval[1] = interval[1].concat("%");
					query = query.concat(" WHERE (").concat("UPPER(")
					.concat(fieldName).concat(") >= ? AND (")
					.concat("UPPER(").concat(fieldName).concat(") <= ? OR ")
					.concat("UPPER(").concat(fieldName).concat(") LIKE ?))");
				}
				// fieldOrder is appended directly, for example ASC or DESC.
				query = query.concat(" ORDER BY ").concat(fieldName).concat(" ").concat(fieldOrder).concat(";");
				
				EtlRun.log(2, query);
				
				if (usePostgres){
					// PostgreSQL gets a scrollable, updatable statement, while MySQL gets a
					// default one. The statement stays open behind the returned ResultSet, so the
					// caller is responsible for closing it.
					st = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				}
				if (useMysql){
					st = conn.prepareStatement(query);
				}
				if (interval != null) {
					st.setString(1, interval[0]);
					st.setString(2, interval[1]);
					// Parameter 3 repeats the upper bound for the LIKE test.
					st.setString(3, interval[1]);
				}
				rs=st.executeQuery();

			} catch (SQLException ignored) {
				// On failure the statement is closed and null is returned.
				EtlRun.log(2, "Trouble with ", fieldName, " ", tableName);
				closeStatement(st);
			}
		} else {
			EtlRun.log(2,"Can not open a connection to database");
		}

		return rs;
	}

	/**
	 * Opens its own connection and, only on PostgreSQL, installs the plpgsql function
	 * fct_intervaldate. The function builds and runs a SELECT that places $2 as an operator
	 * between the timestamp $1 and the quoted text of $3 and $4; for example, '+', 3 and 'day'
	 * apply '3 day'.
	 */
	public static void createIntervalFunction(final EtlTool etlInstance) {
		Statement st = null;
		final Connection conn = openConnection(etlInstance);
		
		if (conn!=null){
			// this works only if we use postgreSQL
		if (usePostgres){
			try {
				st = conn.createStatement();
				// The function body is itself a single-quoted string, so every quote inside it is
				// doubled.
				st.execute("CREATE OR REPLACE FUNCTION fct_intervaldate(varchar, varchar, integer, varchar)\n" + 
		         "RETURNS timestamp without time zone AS\n" + 
		          "'DECLARE\n" + 
		           "originaldate TIMESTAMP WITHOUT TIME ZONE;\n" + 
		            "result RECORD;\n" + 
		            "cmd TEXT;\n" + 
		         "BEGIN\n" + 
		           "  originaldate := $1;\n" + 
		           "  cmd := ''SELECT '' || quote_literal(originaldate) || ''::TIMESTAMP WITHOUT TIME ZONE'' || $2 || '' '' ||\n" + 
		           "  quote_literal($3 || '' '' || $4) || '' AS newdate'';\n" + 
		           "  FOR result IN EXECUTE cmd LOOP\n" + 
		            "   return result.newdate;\n" + 
		           "  END LOOP;\n" + 
		         "END;\n" + 
		        "'\n" + 
		        "LANGUAGE 'plpgsql' VOLATILE;\n");
				// Ownership and execute rights go to the user named in the global config file, not
				// the one in the control file.
				st.execute(new StringBuilder().append("ALTER FUNCTION fct_intervaldate(varchar, varchar, integer, varchar) OWNER TO ").append(readConfigValue("user")).append(";").toString());
				st.execute(new StringBuilder().append("GRANT EXECUTE ON FUNCTION fct_intervaldate(varchar, varchar, integer, varchar) TO ").append(readConfigValue("user")).append(";").toString());
				EtlRun.log(1,"CREATE OR REPLACE FUNCTION fct_intervaldate(varchar, varchar, integer, varchar)\n" + 
				         "RETURNS timestamp without time zone AS\n" + 
				          "'DECLARE\n" + 
				           "originaldate TIMESTAMP WITHOUT TIME ZONE;\n" + 
				            "result RECORD;\n" + 
				            "cmd TEXT;\n" + 
				         "BEGIN\n" + 
				           "  originaldate := $1;\n" + 
				           "  cmd := ''SELECT '' || quote_literal(originaldate) || ''::TIMESTAMP WITHOUT TIME ZONE'' || $2 || '' '' ||\n" + 
				           "  quote_literal($3 || '' '' || $4) || '' AS newdate'';\n" + 
				           "  FOR result IN EXECUTE cmd LOOP\n" + 
				            "   return result.newdate;\n" + 
				           "  END LOOP;\n" + 
				         "END;\n" + 
				        "'\n" + 
				        "LANGUAGE 'plpgsql' VOLATILE;\n");

			} catch (final SQLException ignored) {
				System.out.print("");
			} finally {
				closeStatement(st);
				// The connection is closed here, or in the else branch when not on PostgreSQL, so
				// it never outlives this call.
				closeConnection(conn);
			}
		}
		else closeConnection(conn);
	}}
	
	public static String getConnectorJarName(){
		return connectorJarName;
	}
	
	/**
	 * matches requires the whole name to fit: a letter first, then letters, digits or underscores.
	 * So "tbl_1" is valid, while "1tbl" and "my-table" are not.
	 */
	public static boolean isValidIdentifier(final String name) {
		
		Matcher m = null;
		final Pattern p = Pattern.compile("[a-zA-Z]+[a-zA-Z0-9\\_]*");
		try {
			m = p.matcher(name);
		}catch (PatternSyntaxException e) {
			EtlRun.log(0, "Field or table name ", name, " is not valid");
		}
		return m.matches();
	}
	
	public static boolean isUsePostgres(){
		return usePostgres;
	}
	
	public static boolean isUseMysql(){
		return useMysql;
	}
}
