/*
 * Stand-in for the registry's message catalogue (host package, not part of this bundle): a text of the catalogue.
 */
package com.softwareag.util.messages;

import java.util.Locale;

public class I18NString {
	private final String m_key;

	public I18NString(String key) {
		m_key = key;
	}

	/** The catalogue has its texts in English only. */
	public String getMessage(Locale locale) {
		return Catalogue.getText(m_key);
	}
}
