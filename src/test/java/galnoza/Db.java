/*
 * Test helpers for the real databases. The URLs, user and password come from environment
 * variables, with local values when those are unset, and every helper opens and closes its own
 * connection per call. control writes a control file that points the load at the same database;
 * writeConfig and restoreConfig swap the shared configuration file in and back around a test; xls
 * writes workbook datasources.
 */
package galnoza;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Workbook;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** The test databases (ETL_PG_URL, ETL_MY_URL, ETL_DB_USER, ETL_DB_PASSWORD), and control files. */
final class Db {
	static final String PG_URL = env("ETL_PG_URL", "jdbc:postgresql://127.0.0.1:5432/etltest?stringtype=unspecified");
	static final String MY_URL = env("ETL_MY_URL", "jdbc:mysql://127.0.0.1:3306/etltest?scrollTolerantForwardOnly=true");
	static final String USER = env("ETL_DB_USER", "etltest");
	static final String PASSWORD = env("ETL_DB_PASSWORD", "etltest");
	/** The configuration file DatabaseHelper.readConfigValue reads first. */
	static final Path CONFIG = Paths.get("/opt/benetl/benetl_pg.xml");

	private Db() {
	}

	private static String env(final String name, final String fallback) {
		String value = System.getenv(name);
		return value == null ? fallback : value;
	}

	static Connection connect(final String url) throws SQLException {
		return DriverManager.getConnection(url, USER, PASSWORD);
	}

	/** Drops the load's tables, the named ones first. */
	static void reset(final String url, final String... tables) throws SQLException {
		// The named tables come first, then the four shared ones: reset(url, "grouped") drops
		// grouped, entities_to_groups, entities_groups, etltool_tables and entities, in that
		// order.
		List<String> all = new ArrayList<>(List.of(tables));
		all.addAll(List.of("entities_to_groups", "entities_groups", "etltool_tables", "entities"));
		boolean postgres = url.contains("postgresql");
		try (Connection c = connect(url); Statement s = c.createStatement()) {
			// MySQL has foreign key checks switched off for this session so the drops cannot fail
			// on references; Postgres uses CASCADE instead.
			if (!postgres) {
				s.execute("SET FOREIGN_KEY_CHECKS=0");
			}
			for (String table : all) {
				// IF EXISTS lets reset run on a database that is still empty.
				s.executeUpdate("DROP TABLE IF EXISTS " + table + (postgres ? " CASCADE" : ""));
			}
		}
	}

	static void execute(final String url, final String... statements) throws SQLException {
		try (Connection c = connect(url); Statement s = c.createStatement()) {
			for (String sql : statements) {
				s.executeUpdate(sql);
			}
		}
	}

	/** The first column of every row. */
	static List<String> column(final String url, final String sql) throws SQLException {
		List<String> values = new ArrayList<>();
		try (Connection c = connect(url); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			while (r.next()) {
				values.add(r.getString(1));
			}
		}
		return values;
	}

	static int count(final String url, final String table) throws SQLException {
		// COUNT(*) returns a single row, read back as text and parsed.
		return Integer.parseInt(column(url, "SELECT COUNT(*) FROM " + table).get(0));
	}

	/**
	 * Writes dir/control_file.xml for the table name; each field is "name|use|operator|operand|type".
	 */
	static Path control(final Path dir, final String url, final String name, final String attributes,
			final String... fields) throws IOException {
		// Only '&' in the URL is escaped, as &amp;, so the attribute stays well-formed XML. The
		// attributes text goes into the control element unchanged. first_line_to_read 0,
		// last_line_read 0 and an empty last_file_read make loads start at the top of the file.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<control etltool_name=\"")
				.append(name).append("\" etltool_directory=\"").append(dir)
				.append("\" etltool_date_format=\"yyyy-MM-dd\" first_line_to_read=\"0\" last_file_read=\"\" last_line_read=\"0\"")
				.append(" database_url=\"").append(url.replace("&", "&amp;")).append("\" database_user=\"").append(USER)
				.append("\" database_password=\"").append(PASSWORD).append("\" ").append(attributes).append(">\n");
		for (String field : fields) {
			// split takes a regex, so '|' is escaped: "name|entity|none|none|text" gives name, use
			// entity, operator none, operand none and type text; every field gets mode data.
			String[] f = field.split("\\|");
			xml.append("<field name=\"").append(f[0]).append("\" use=\"").append(f[1]).append("\" operator=\"")
					.append(f[2]).append("\" operand=\"").append(f[3]).append("\" type=\"")
					.append(f[4]).append("\" mode=\"data\"/>\n");
		}
		Path control = dir.resolve("control_file.xml");
		Files.writeString(control, xml.append("</control>\n"));
		return control;
	}

	/** Puts the database's settings in the configuration file; returns what it held before, or null. */
	static byte[] writeConfig(final String url) throws IOException {
		// The old bytes are returned for restoreConfig; null means there was no file, and
		// restoreConfig then deletes the one written here.
		byte[] before = Files.exists(CONFIG) ? Files.readAllBytes(CONFIG) : null;
		Files.createDirectories(CONFIG.getParent());
		// An internal DTD declares the postgresql element, with url, user and password all
		// required.
		Files.writeString(CONFIG, "<?xml version=\"1.0\"?>\n<!DOCTYPE postgresql [\n<!ELEMENT postgresql EMPTY>\n"
				+ "<!ATTLIST postgresql url CDATA #REQUIRED user CDATA #REQUIRED password CDATA #REQUIRED>\n]>\n"
				+ "<postgresql url=\"" + url.replace("&", "&amp;") + "\" user=\"" + USER + "\" password=\"" + PASSWORD + "\"/>\n");
		return before;
	}

	static void restoreConfig(final byte[] before) throws IOException {
		if (before == null) {
			Files.deleteIfExists(CONFIG);
		} else {
			Files.write(CONFIG, before);
		}
	}

	/** Writes a one-sheet workbook: dates as date cells in yyyy-MM-dd, numbers as numbers, the rest as text. */
	static void xls(final Path file, final Object[][] rows) throws Exception {
		WritableWorkbook workbook = Workbook.createWorkbook(file.toFile());
		WritableSheet sheet = workbook.createSheet("data", 0);
		// A single yyyy-MM-dd format is shared by every date cell.
		WritableCellFormat dateFormat = new WritableCellFormat(new DateFormat("yyyy-MM-dd"));
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < rows[row].length; col++) {
				Object value = rows[row][col];
				if (value instanceof Date) {
					sheet.addCell(new DateTime(col, row, (Date) value, dateFormat));
				} else if (value instanceof Number) {
					// Written out in full because Number in this file means java.lang.Number.
					sheet.addCell(new jxl.write.Number(col, row, ((Number) value).doubleValue()));
				} else {
					// Every other value is written as text through toString, so a null cell throws
					// here.
					sheet.addCell(new Label(col, row, value.toString()));
				}
			}
		}
		// Cells only reach the file when write runs, before the workbook is closed.
		workbook.write();
		workbook.close();
	}
}
