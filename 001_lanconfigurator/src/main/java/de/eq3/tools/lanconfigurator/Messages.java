package de.eq3.tools.lanconfigurator;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the program, from messages.properties.
 */
public final class Messages {
	/**
	 * The bundle with the texts
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("de.eq3.tools.lanconfigurator.messages"); //$NON-NLS-1$

	/**
	 * No instances.
	 */
	private Messages() {
	}

	/**
	 * Get the text of a key, "!key!" if it is missing.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
