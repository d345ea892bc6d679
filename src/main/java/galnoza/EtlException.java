/*
 * Checked exception that carries an integer error code; creating one prints it to standard error
 * right away through the overridden printStackTrace. That method always prints the code number. It
 * adds a one-line description only when EtlRun has debugging enabled with a level of zero or more,
 * and codes outside 1 to 46 get no description.
 */
package galnoza;

/**
 * Custom exception.
 * 
 */
public final class EtlException extends Exception {
	/**
	 * Defaults to 0, which has no description, but the single constructor always overwrites it.
	 */
	private int errorCode = 0;

	/**
	 * Public constructor.
	 * @param code The exception code
	 */
	public EtlException(final int code) {
		super();
		// The code is assigned before printing, otherwise the printout would show the default 0.
		errorCode = code;
		// Printing happens at construction rather than where the exception is caught, so an
		// exception that is created but never thrown still reports.
		printStackTrace();
	}

	/**
	 * User friendly stack trace.
	 */
	@Override
	public final void printStackTrace() {
		System.err.println("Error number: " + errorCode);
		// EtlRun.main disables debugging and sets the level to -1 when its level argument is not a
		// number, which suppresses the descriptions here.
		int level = EtlRun.getDebugLevel();
		if (!EtlRun.isDebugEnabled() || level < 0) {
			return;
		}

		// The checks are independent ifs, not a switch; since the codes are distinct, each code
		// matches at most one branch, though several codes share a text, such as 9, 11, 13 and 15.
		if (errorCode == 1) {
			System.err.println("There are too much fields in the line");
		}
		if (errorCode == 2) {
			System.err.println("Trouble with Like operator");
		}
		if (errorCode == 3) {
			System.err.println("Trouble with Unlike operator");
		}
		if (errorCode == 4) {
			System.err.println("Regex parsed is wrong");
		}
		if (errorCode == 5) {
			System.err.println("Trouble with part");
		}
		if (errorCode == 6) {
			System.err.println("Trouble with date");
		}
		if (errorCode == 7) {
			System.err.println("Trouble with entity");
		}
		if (errorCode == 8) {
			// Codes 8 to 15 come in pairs: a comparison message followed by a "not valid" message
			// for the same comparison.
			System.err.println("Raw data date is not greater than operand");
		}
		if (errorCode == 9) {
			System.err.println("Raw data date is not valid");
		}
		if (errorCode == 10) {
			System.err
					.println("Raw data is not greater than or equal to operand");
		}
		if (errorCode == 11) {
			System.err.println("Raw data date is not valid");
		}
		if (errorCode == 12) {
			System.err.println("Raw data date is not lesser than operand");
		}
		if (errorCode == 13) {
			System.err.println("Raw data date is not valid");
		}
		if (errorCode == 14) {
			System.err
					.println("Raw data date is not lesser than or equal to operand");
		}
		if (errorCode == 15) {
			System.err.println("Raw data date is not valid");
		}
		if (errorCode == 16) {
			System.err.println("Trouble with Plus function");
		}
		if (errorCode == 17) {
			System.err.println("Trouble with Minus function");
		}
		if (errorCode == 18) {
			System.err.println("Trouble with Divide function");
		}
		if (errorCode == 19) {
			System.err.println("Trouble with Multiply function");
		}
		if (errorCode == 20) {
			System.err.println("Exception 20 is never thrown");
		}
		if (errorCode == 21) {
			System.err.println("Trouble with Max function");
		}
		if (errorCode == 22) {
			System.err.println("Trouble with Min function");
		}
		if (errorCode == 23) {
			System.err.println("Trouble with Avg function");
		}
		if (errorCode == 24) {
			System.err.println("Trouble with Dist function");
		}
		if (errorCode == 25) {
			System.err.println("Trouble with Round function");
		}
		if (errorCode == 26) {
			System.err.println("Trouble with Ceil function");
		}
		if (errorCode == 27) {
			System.err.println("Trouble with Floor function");
		}
		if (errorCode == 28) {
			System.err.println("Trouble with Square function");
		}
		if (errorCode == 29) {
			System.err.println("Trouble with Pow function");
		}
		if (errorCode == 30) {
			System.err.println("Trouble with Exp function");
		}
		if (errorCode == 31) {
			System.err.println("Trouble with Log function");
		}
		if (errorCode == 32) {
			System.err.println("Trouble with Asin function");
		}
		if (errorCode == 33) {
			System.err.println("Trouble with Sin function");
		}
		if (errorCode == 34) {
			System.err.println("Trouble with Acos function");
		}
		if (errorCode == 35) {
			System.err.println("Trouble with Cos function");
		}
		if (errorCode == 36) {
			System.err.println("Trouble with Atan function");
		}
		if (errorCode == 37) {
			System.err.println("Trouble with Tan function");
		}
		if (errorCode == 38) {
			System.err.println("Trouble with Inv function");
		}
		if (errorCode == 39) {
			System.err.println("Trouble with Abs function");
		}
		if (errorCode == 40) {
			System.err.println("Trouble with Substr function");
		}
		if (errorCode == 41) {
			System.err.println("Trouble with If function");
		}
		if (errorCode == 42) {
			System.err.println("Raw data date is before 1970");
		}
		if (errorCode == 43) {
			System.err.println("Trouble with batch mode");
		}
		if (errorCode == 44) {
			// Codes 44 and 45 describe argument counts rather than a particular function.
			System.err.println("Function needs one argument");
		}
		if (errorCode == 45) {
			System.err.println("Function needs two arguments");
		}
		if (errorCode == 46) {
			System.err.println("Trouble with Fact function");
		}
	}

}
