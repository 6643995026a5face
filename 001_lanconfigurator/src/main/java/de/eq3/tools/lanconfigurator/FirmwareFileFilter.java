package de.eq3.tools.lanconfigurator;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and firmware files (*.bin) in the file chooser.
 */
public class FirmwareFileFilter extends FileFilter {
	@Override
	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".bin"); //$NON-NLS-1$
	}

	@Override
	public String getDescription() {
		return Messages.getString("FirmwareFileFilter.Description"); //$NON-NLS-1$
	}
}
