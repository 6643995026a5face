package de.eq3.tools.lanconfigurator;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * The dialog with the program's title and version.
 */
public class InfoDialog extends JDialog {
	/**
	 * The serial version
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create the dialog.
	 */
	public InfoDialog(Frame owner) {
		super(owner, Messages.getString("InfoDialog.Title"), true); //$NON-NLS-1$
		JLabel text = new JLabel("<html><b>" + Messages.getString("MainFrame.Title") + "</b><br>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ Messages.getString("InfoDialog.Version") + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(text, BorderLayout.CENTER);
		JButton close = new JButton(Messages.getString("Dialog.Close")); //$NON-NLS-1$
		close.addActionListener(e -> dispose());
		add(close, BorderLayout.SOUTH);
		pack();
	}
}
