/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle):
 * a string with a value per locale; the value without a locale is the default one.
 */
package com.synenia.jaxr.infomodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.LocalizedString;

public class SyneNiaInternationalString implements InternationalString {
	/**
	 * JAXR's default locale is Locale.getDefault(); this stub fixes it to English, so getValue()
	 * and setValue(value) ignore the JVM locale.
	 */
	public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

	private final Collection<LocalizedString> m_localizedStrings = new ArrayList<LocalizedString>();

	public SyneNiaInternationalString(String value) {
		setValue(value);
	}

	/** The value for the locale, or the default value for a null locale. */
	public String getLocalStringValue(Locale locale) {
		return getValue(locale == null ? DEFAULT_LOCALE : locale);
	}

	public boolean containsValue(String value) throws JAXRException {
		for (LocalizedString localizedString : m_localizedStrings) {
			if (localizedString.getValue().equals(value)) {
				return true;
			}
		}
		return false;
	}

	public String getValue() {
		return getValue(DEFAULT_LOCALE);
	}

	public String getValue(Locale locale) {
		LocalizedString localizedString = getLocalizedString(locale, null);
		return localizedString == null ? null : ((SyneNiaLocalizedString) localizedString).getValue();
	}

	public void setValue(String value) {
		setValue(DEFAULT_LOCALE, value);
	}

	public void setValue(Locale locale, String value) {
		LocalizedString localizedString = getLocalizedString(locale, null);
		if (localizedString != null) {
			m_localizedStrings.remove(localizedString);
		}
		m_localizedStrings.add(new SyneNiaLocalizedString(locale, value));
	}

	public void addLocalizedString(LocalizedString localizedString) {
		m_localizedStrings.add(localizedString);
	}

	public void addLocalizedStrings(Collection localizedStrings) {
		m_localizedStrings.addAll(localizedStrings);
	}

	public void removeLocalizedString(LocalizedString localizedString) {
		m_localizedStrings.remove(localizedString);
	}

	public void removeLocalizedStrings(Collection localizedStrings) {
		m_localizedStrings.removeAll(localizedStrings);
	}

	/**
	 * The charset name is ignored; only the locale is matched.
	 */
	public LocalizedString getLocalizedString(Locale locale, String charsetName) {
		for (LocalizedString localizedString : m_localizedStrings) {
			if (((SyneNiaLocalizedString) localizedString).getLocale().equals(locale)) {
				return localizedString;
			}
		}
		return null;
	}

	public Collection getLocalizedStrings() {
		return m_localizedStrings;
	}

	@Override
	public String toString() {
		return getValue();
	}
}
