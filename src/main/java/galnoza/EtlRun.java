package galnoza;

/*
 * Provide an executable method.
 */
public final class EtlRun {

	/**
	 * Debugging stays off unless main receives a level argument.
	 */
	private static boolean debugEnabled = false;
	private static int debugLevel = 0;

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static void setDebugEnabled(boolean enabled) {
		EtlRun.debugEnabled = enabled;
	}
	
	public static int getDebugLevel() {
		return debugLevel;
	}

	public static void setDebugLevel(int value) {
		EtlRun.debugLevel = value;
	}

	public static void log(int minLevel, Object... objects) {
		// A message prints only when debugging is on and the level is at least minLevel; level 0
		// messages need any non-negative level.
		if (!isDebugEnabled() || getDebugLevel() < minLevel) {
			return;
		}
		
		StringBuilder builder = new StringBuilder();
		
		for (Object o: objects) {
			// Null arguments are left out of the line.
			if (o != null) {
				builder.append(o.toString());
			}
		}

		System.out.println(builder.toString());
	}
	
	/**
	 * Without arguments, opens the configuration wizard. With a path
	 * containing "xml" as first argument, loads it; an optional second
	 * argument gives the debug level.
	 */
	public static void main(final String[] args) {
		// Show configuration wizard
		if (args.length == 0) {
			// When there are arguments but the first does not contain xml, neither branch runs and
			// main does nothing.
			EtlTool.openWindow();
		}

		// Start, no wizard
		if (args.length > 0 && args[0].contains("xml")) {
			// A level that is not a number turns debugging off and sets the level to -1, which
			// also hides EtlException details.
			if (args.length == 2) {
				debugEnabled = true;
				try {
					debugLevel = Integer.parseInt(args[1]);
				} catch (NumberFormatException e) {
					debugEnabled = false;
					debugLevel = -1;
				}
				System.out.println("Debug level: " + debugLevel);
			}
			
			EtlTool.load(args[0]);
			System.out.println(args[0]);
		}
	}
}
