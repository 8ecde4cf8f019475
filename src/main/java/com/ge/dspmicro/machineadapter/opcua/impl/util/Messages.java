/*
 * Looks up texts by key in this package's messages bundle and formats them with MessageFormat, so
 * {0} in a text takes the first argument.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

// The adapter's texts, from messages.properties beside this class.
public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(Messages.class.getPackage().getName() + ".messages"); //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * An unknown key throws MissingResourceException.
	 */
	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}

	public static String getString(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}
}
