package de.eq3.tools.lanconfigurator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * The dialog asking for an AES key, as 32 hex digits or as passphrase; a new key is asked twice.
 */
public class AesKeyDialog extends JDialog {
	/**
	 * The serial version
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * true if the key is entered twice
	 */
	private final boolean newKey;
	/**
	 * The hint above the fields
	 */
	private final JLabel hint = new JLabel();
	/**
	 * The key field
	 */
	private final JPasswordField keyField = new JPasswordField(32);
	/**
	 * The field repeating a new key
	 */
	private final JPasswordField repeatField = new JPasswordField(32);
	/**
	 * Selected if the key is hex digits
	 */
	private final JCheckBox hexKey = new JCheckBox(Messages.getString("AesDialog.HexKey")); //$NON-NLS-1$
	/**
	 * The key taken by OK, null after Cancel
	 */
	private String currentAesKey;

	/**
	 * Create the dialog; with newKey it asks the key twice.
	 */
	public AesKeyDialog(Frame owner, boolean newKey) {
		super(owner, Messages.getString("AesDialog.Title"), true); //$NON-NLS-1$
		this.newKey = newKey;
		JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(hint);
		panel.add(keyField);
		if (newKey) {
			panel.add(new JLabel(Messages.getString("AesDialog.RepeatKey"))); //$NON-NLS-1$
			panel.add(repeatField);
		}
		panel.add(hexKey);
		add(panel, BorderLayout.CENTER);
		addButtons(this, this::ok);
	}

	/**
	 * Add the buttons OK, which runs ok, and Cancel, which hides the dialog.
	 */
	static void addButtons(JDialog dialog, Runnable ok) {
		JPanel buttons = new JPanel();
		JButton okButton = new JButton(Messages.getString("Dialog.OK")); //$NON-NLS-1$
		okButton.addActionListener(e -> ok.run());
		buttons.add(okButton);
		JButton cancel = new JButton(Messages.getString("Dialog.Cancel")); //$NON-NLS-1$
		cancel.addActionListener(e -> dialog.setVisible(false));
		buttons.add(cancel);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Set the hint above the fields.
	 */
	public void setHintText(String text) {
		hint.setText(text);
		pack();
	}

	/**
	 * true if the key is hex digits.
	 */
	public boolean isHexKey() {
		return hexKey.isSelected();
	}

	/**
	 * Get the key taken by OK, null after Cancel.
	 */
	public String getCurrentAesKey() {
		return currentAesKey;
	}

	/**
	 * Each showing starts with empty fields and no key.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			currentAesKey = null;
			keyField.setText(""); //$NON-NLS-1$
			repeatField.setText(""); //$NON-NLS-1$
		}
		super.setVisible(visible);
	}

	/**
	 * Take the key if it is valid, else warn and stay open.
	 */
	private void ok() {
		String key = new String(keyField.getPassword());
		String error = null;
		if (isHexKey() && !key.matches("[0-9A-Fa-f]{32}")) { //$NON-NLS-1$
			error = "AesDialog.InvalidHexKey"; //$NON-NLS-1$
		} else if (newKey && !key.equals(new String(repeatField.getPassword()))) {
			error = "AesDialog.KeysDiffer"; //$NON-NLS-1$
		}
		if (error != null) {
			JOptionPane.showMessageDialog(this, Messages.getString(error), getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		currentAesKey = key;
		setVisible(false);
	}
}
