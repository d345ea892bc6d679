package galnoza;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** The screens' tests: the database settings in the configuration file, and no window left open. */
abstract class ScreenTest {
	@TempDir
	Path dir;

	private static byte[] config;

	@BeforeAll
	static void settings() throws Exception {
		config = Db.writeConfig(Db.PG_URL);
	}

	@AfterAll
	static void restore() throws Exception {
		Db.restoreConfig(config);
	}

	@AfterEach
	void close() {
		Screens.closeAll();
	}
}
