package galnoza;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter: folders, and the files whose name ends with the extension.
 */
public final class ExtensionFileFilter extends FileFilter {
	private final String description;
	private final String extension;

	public ExtensionFileFilter(final String description, final String extension) {
		this.description = description;
		this.extension = extension.toLowerCase();
	}

	@Override
	public boolean accept(final File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith(extension);
	}

	@Override
	public String getDescription() {
		return description;
	}
}
