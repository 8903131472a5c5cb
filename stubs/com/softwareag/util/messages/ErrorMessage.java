/*
 * Stand-in for the registry's message catalogue (host package, not part of this bundle): an error text, which
 * starts with its code.
 */
package com.softwareag.util.messages;

import java.text.MessageFormat;
import java.util.Locale;

public class ErrorMessage {
	private final String m_code;
	private final Object[] m_arguments;

	public ErrorMessage(String code) {
		this(code, new Object[0]);
	}

	public ErrorMessage(String code, Object[] arguments) {
		m_code = code;
		m_arguments = arguments;
	}

	public ErrorMessage(String code, String argument) {
		this(code, new Object[] { argument });
	}

	/** The catalogue has its texts in English only. */
	public String getMessage(Locale locale) {
		return m_code + ": " + new MessageFormat(Catalogue.getText(m_code), Locale.ENGLISH).format(m_arguments);
	}
}
