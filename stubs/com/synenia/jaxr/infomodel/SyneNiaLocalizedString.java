/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): the value of a string in one locale.
 */
package com.synenia.jaxr.infomodel;

import java.util.Locale;

import javax.xml.registry.infomodel.LocalizedString;

public class SyneNiaLocalizedString implements LocalizedString {
	private Locale m_locale;
	private String m_value;
	private String m_charsetName = DEFAULT_CHARSET_NAME;

	public SyneNiaLocalizedString(Locale locale, String value) {
		m_locale = locale;
		m_value = value;
	}

	public String getCharsetName() {
		return m_charsetName;
	}

	public Locale getLocale() {
		return m_locale;
	}

	public String getValue() {
		return m_value;
	}

	public void setCharsetName(String charsetName) {
		m_charsetName = charsetName;
	}

	public void setLocale(Locale locale) {
		m_locale = locale;
	}

	public void setValue(String value) {
		m_value = value;
	}
}
