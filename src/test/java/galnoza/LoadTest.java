/*
 * Tests the batch load end to end: each test writes data files and a control file into a fresh
 * folder, runs EtlRun.main on the control file and reads the target table back through the Db
 * helpers. Db.reset prepares the table first, and the asserted rows, log lines, script lines and
 * rewritten control file show what the run did. Debug settings live in EtlRun's static state, so
 * debugOff clears them after every test. The last test skips the run and calls createRawData
 * directly, after setting the static EtlTool.loader, the tool's settings and its field list
 * itself.
 */
package galnoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The batch load: EtlRun with a control file. */
class LoadTest {
	/**
	 * Each test gets its own folder, so control files, logs and scripts from one test never meet
	 * another's.
	 */
	@TempDir
	Path dir;

	/**
	 * Field specs as Db.control takes them, five bar-separated parts: name, role or use, operator,
	 * operand, type.
	 */
	private static final String ENTITY = "name|entity|none|none|text";
	private static final String DATE = "day|date|none|none|date";
	private static final String AMOUNT = "amount|yes|none|none|numeric";

	/**
	 * EtlRun keeps debug state across runs; without this reset, the level 1 run would also print
	 * settings in later tests.
	 */
	@AfterEach
	void debugOff() {
		EtlRun.setDebugEnabled(false);
		EtlRun.setDebugLevel(0);
	}

	/** "entity date amount" of every row of the table, in date order. */
	private static List<String> rows(final String url, final String table) throws Exception {
		// The casts give the same text on PostgreSQL and MySQL: an amount of 20 reads "20.00", and
		// the join turns entity_id back into its name.
		return Db.column(url, "SELECT CONCAT(e.entity_name, ' ', CAST(t.date AS DATE), ' ', CAST(t.amount AS DECIMAL(8,2)))"
				+ " FROM " + table + " t JOIN entities e ON e.entity_id = t.entity_id ORDER BY t.date");
	}

	/**
	 * Puts the control file first and any debug level after it, so load(c, "1") passes {c, "1"}.
	 */
	private void load(final String control, final String... level) {
		String[] args = new String[level.length + 1];
		args[0] = control;
		System.arraycopy(level, 0, args, 1, level.length);
		EtlRun.main(args);
	}

	@ParameterizedTest
	@ValueSource(strings = { "pg", "my" })
	void loadsEveryDatasourceFileOfTheFolderOnce(final String database) throws Exception {
		String url = "pg".equals(database) ? Db.PG_URL : Db.MY_URL;
		Db.reset(url, "sales");
		// Three files with three separators and extensions; the carol line's date cannot be
		// parsed, so that line is rejected.
		Files.writeString(dir.resolve("a.csv"),
				"name;day;amount;qty\nalice;2024-01-15;10;2\nbob;2024-01-16;20;3\ncarol;not-a-date;1;1\n");
		Files.writeString(dir.resolve("b.txt"), "name|day|amount|qty\ncarol|2024-02-01|5|1\n");
		// Built at the UTC start of day so the sheet cell carries 2024-03-01.
		Date march = Date.from(LocalDate.parse("2024-03-01").atStartOfDay(ZoneOffset.UTC).toInstant());
		Db.xls(dir.resolve("c.xls"), new Object[][] { { "name", "day", "amount", "qty" }, { "dave", march, 7, 2 } });
		// The part formula reads the third value before its multiply: alice's amount of 10 is
		// stored doubled as 20, yet her total is 10 + 1 = 11.
		Path control = Db.control(dir, url, "sales", "script_creation_mode=\"insert-sales_copy\"", ENTITY, DATE,
				"amount|yes|multiply|2|numeric", "qty|yes|none|none|numeric", "total|yes|part|plus(field3;1)|numeric");

		load(control.toString());

		// Queries the bookkeeping tables; the counts themselves are not asserted.
		for (String table : new String[] { "entities_groups", "entities_to_groups", "etltool_tables" }) {
			Db.count(url, table);
		}
		// Four rows from the three files, carol's bad-date line left out, every amount doubled.
		assertEquals(List.of("alice 2024-01-15 20.00", "bob 2024-01-16 40.00", "carol 2024-02-01 10.00",
				"dave 2024-03-01 14.00"), rows(url, "sales"));
		// Each total is the file's amount plus one: 10, 20, 5 and 7 give 11, 21, 6 and 8.
		assertEquals(List.of("11", "21", "6", "8"),
				Db.column(url, "SELECT CAST(total AS DECIMAL(8,0)) FROM sales ORDER BY date"));
		assertTrue(Files.readString(dir.resolve("sales.log")).contains("error number 6: line carol;not-a-date;1;1"));
		List<String> script = Files.readAllLines(dir.resolve("sales_copy.sql"));
		// One INSERT line for each loaded row.
		assertEquals(4, script.size());
		assertTrue(script.get(0).startsWith("INSERT INTO sales_copy(entity_id,date,amount,qty,total) VALUES("));
		// The sheet was read as c.txt, and that name is the last file recorded.
		assertTrue(Files.readString(control).contains("last_file_read=\"c.txt\" last_line_read=\"1\""));

		load(control.toString());
		assertEquals(4, Db.count(url, "sales"));
	}

	@Test
	void rejectsTheLinesThatBreakARuleWithTheirErrorNumber() throws Exception {
		Db.reset(Db.PG_URL, "checked");
		Files.writeString(dir.resolve("a.csv"), "name;day;kind;amount\n"
				+ "alice;2024-01-15;ok;10\n" // loaded, amount plus 1
				+ "alice;2024-01-16;ok;10;x;y\n" // 1: too many fields
				+ "bob;2024-01-17;ko;10\n" // 2: kind is not like ok
				+ "mallory;2024-01-18;ok;10\n" // 3: name is like mallory
				+ "bob;2023-12-31;ok;10\n" // 10: day before the geq operand
				+ "bob;2024-01-19;ok;ten\n" // 16: plus on a word
				+ ";2024-01-20;ok;10\n"); // 7: no entity
		Path control = Db.control(dir, Db.PG_URL, "checked", "", "name|entity|unlike|mallory|text",
				"day|date|geq|2024-01-01|date", "kind|yes|like|ok|text", "amount|yes|plus|1|numeric");

		load(control.toString());

		// Only the first line passes every rule; its amount of 10 plus the operand 1 gives 11.00.
		assertEquals(List.of("alice 2024-01-15 11.00"), rows(Db.PG_URL, "checked"));
		String log = Files.readString(dir.resolve("checked.log"));
		for (String rejected : new String[] { "1: line alice;2024-01-16", "2: line bob;2024-01-17",
				"3: line mallory", "10: line bob;2023-12-31", "16: line bob;2024-01-19", "7: line ;2024-01-20" }) {
			assertTrue(log.contains("error number " + rejected), rejected);
		}
		// Six of the seven data lines break a rule, and the log counts them per file.
		assertTrue(log.contains("6 rejected lines in file \"a.csv\""));
	}

	@Test
	void resumesAfterTheLastFileAndLineRead() throws Exception {
		Db.reset(Db.PG_URL, "resumed");
		Files.writeString(dir.resolve("a.csv"), "a1;2024-01-01;1\na2;2024-01-02;2\n");
		Files.writeString(dir.resolve("b.csv"), "b0;2024-02-01;1\nb1;2024-02-02;2\nb2;2024-02-03;3\nb3;2024-02-04;4\n");
		Files.writeString(dir.resolve("c.csv"), "c0;2024-03-01;1\nc1;2024-03-02;2\n");
		Path control = Db.control(dir, Db.PG_URL, "resumed", "", ENTITY, DATE, AMOUNT);
		Files.writeString(control, Files.readString(control).replace("last_file_read=\"\" last_line_read=\"0\"",
				"last_file_read=\"b.csv\" last_line_read=\"1\""));

		load(control.toString());

		// b0, b1 and c0 are all missing: the first line of each file is not read as data, and b1
		// was already read.
		assertEquals(List.of("b2 2024-02-03 3.00", "b3 2024-02-04 4.00", "c1 2024-03-02 2.00"),
				rows(Db.PG_URL, "resumed"));
	}

	@Test
	void readsEveryXLinesAndSendsTheLastBatchToo() throws Exception {
		Db.reset(Db.PG_URL, "sampled");
		StringBuilder lines = new StringBuilder("name;day;amount\n");
		for (int line = 1; line <= 10; line++) {
			// Data lines e1 to e10 get dates 2024-01-11 to 2024-01-20, so date order is line
			// order.
			lines.append("e").append(line).append(";2024-01-").append(10 + line).append(";").append(line).append("\n");
		}
		Files.writeString(dir.resolve("a.csv"), lines);
		// every_x_lines 2 keeps every second line; five kept lines in batches of two leave e10
		// alone in a last batch.
		Path control = Db.control(dir, Db.PG_URL, "sampled", "every_x_lines=\"2\" batch_lines=\"2\"", ENTITY, DATE,
				AMOUNT, "note|no|none|none|text");

		load(control.toString());

		// The last, one-row batch is sent too, so e10 is there.
		assertEquals(List.of("e2", "e4", "e6", "e8", "e10"), Db.column(Db.PG_URL,
				"SELECT e.entity_name FROM sampled t JOIN entities e ON e.entity_id = t.entity_id ORDER BY t.date"));
	}

	@Test
	void shiftsThePartDateByAnIntervalOnPostgresql() throws Exception {
		Db.reset(Db.PG_URL, "shifted");
		// Dropped first, so the run starts without this function in the database.
		Db.execute(Db.PG_URL, "DROP FUNCTION IF EXISTS fct_intervaldate(varchar, varchar, integer, varchar)");
		Files.writeString(dir.resolve("a.csv"), "name;day;amount\nalice;2024-01-31;1\n");
		Path control = Db.control(dir, Db.PG_URL, "shifted", "", ENTITY, "day|date|part|+interval 1 day|date", AMOUNT);

		load(control.toString());

		// One day past 2024-01-31 crosses the month end to 2024-02-01.
		assertEquals(List.of("alice 2024-02-01 1.00"), rows(Db.PG_URL, "shifted"));
	}

	@Test
	void debugLevelPrintsTheSettingsAndAWordTurnsDebuggingOff() throws Exception {
		Db.reset(Db.PG_URL, "debugged");
		Files.writeString(dir.resolve("a.csv"), "name;day;amount\nalice;2024-01-15;1\n");
		Path control = Db.control(dir, Db.PG_URL, "debugged", "", ENTITY, DATE, AMOUNT);
		// System.out is swapped for a buffer and restored in finally, even when an assertion
		// fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			load(control.toString(), "1");
			String levelOne = printed.toString();
			assertTrue(levelOne.contains("Debug level: 1"));
			assertTrue(levelOne.contains("EtlTool name: debugged"));
			assertTrue(levelOne.contains("Database password: ********"));
			// Emptied so the second check sees only the second run's output.
			printed.reset();
			// "x" is not a number: the level becomes -1 and the settings are not printed.
			load(control.toString(), "x");
			assertTrue(printed.toString().contains("Debug level: -1"));
			assertFalse(printed.toString().contains("EtlTool name"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void partFormulasComputeTheFieldValue() throws Exception {
		// The static loader, the date format and the file name feed the line_number, filename and
		// today formulas.
		EtlTool tool = new EtlTool(false);
		EtlTool.loader = tool;
		tool.dateFormat = "yyyy-MM-dd";
		tool.lastFileRead = "sales_2024.csv";
		FieldDef part = new FieldDef("result", "", "yes", "part", "none", "text", "data");
		tool.fields = new ArrayList<>(List.of(new FieldDef("word", "", "yes", "none", "none", "text", "data"),
				new FieldDef("number", "", "yes", "none", "none", "numeric", "data"), part));
		// With "Hello;10.5;abcdef", field2 is 10.5: plus gives 11.5 even without the closing
		// bracket, round gives 11, substr(field1;1;3) takes "el" from Hello, line_number is the
		// passed 4 plus 1, and filename(6,10) and "1,3" cut "2024" and "bc".
		String[][] cases = { { "plus(field2;1)", "11.5" }, { "plus(field2;1", "11.5" }, { "multiply(field2;2)", "21.0" },
				{ "round(field2)", "11" }, { "max(field2;12)", "12" }, { "if(field2>10;big;small)", "big" },
				{ "substr(field1;1;3)", "el" }, { "uppercase(field1)", "HELLO" }, { "line_number", "5" },
				{ "filename(6,10)", "2024" }, { "1,3", "bc" }, { "regex(a(b)c[a-z]*)", "b" }, { "replace(abcdef;xyz)", "xyz" },
				{ "today", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) } };
		for (String[] formula : cases) {
			part.operand = formula[0];
			// Reset each round so formulas that read the field's own text start from abcdef.
			part.value = "abcdef";
			tool.createRawData("Hello;10.5;abcdef", 4, false);
			assertEquals(formula[1], part.value, formula[0]);
		}

		// Two decimals: 10 divided by 3 gives 3.33.
		tool.floatPrecision = "2";
		part.operand = "divide(field2;3)";
		tool.createRawData("Hello;10;x", 0, false);
		assertEquals("3.33", part.value);

		// A word in plus, a field beyond the line's three, and a broken pattern each throw; the
		// timeout stops a formula that hangs.
		for (String rejected : new String[] { "plus(field1;1)", "plus(field9;1)", "regex([a-)" }) {
			part.operand = rejected;
			assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(EtlException.class, () -> tool.createRawData("Hello;10;x", 0, false)), rejected);
		}

		// The first field reads another field too; a field after the line's last value starts empty.
		part.operand = "uppercase(field2)";
		// The part field comes first yet reads field2, a later field of the same line.
		tool.fields = new ArrayList<>(List.of(part, new FieldDef("word", "", "yes", "none", "none", "text", "data"),
				new FieldDef("last", "", "yes", "none", "none", "text", "data")));
		tool.createRawData("x;hello;5", 0, false);
		// This line has no third value, so the last field becomes empty instead of keeping the
		// earlier "5".
		tool.createRawData("x;hello", 0, false);
		assertEquals(List.of("HELLO", "hello", ""), List.of(part.value, tool.fields.get(1).value, tool.fields.get(2).value));
	}
}
