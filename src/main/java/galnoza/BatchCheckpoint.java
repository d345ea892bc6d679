package galnoza;

/**
 * Records how far a load got: writes the control file with the file and the line loaded last, so
 * that the next run goes on after that line.
 */
public final class BatchCheckpoint {

	public BatchCheckpoint(final EtlTool tool, final String lastFileRead, final int lastLineRead) {
		tool.writeControlFile(lastFileRead, lastLineRead);
	}
}
