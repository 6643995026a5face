package de.eq3.tools.lanconfigurator;

import javax.swing.JButton;

/**
 * A button of the main frame.
 */
public class ExtendedJButton extends JButton {
	/**
	 * The serial version
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create a button with a text.
	 */
	public ExtendedJButton(String text) {
		super(text);
	}
}
