/*
 * Stand-in for the registry's message catalogue (host package, not part of this bundle): the texts of
 * messages.properties beside it.
 */
package com.softwareag.util.messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

final class Catalogue {
	private static final Properties s_texts = new Properties();

	static {
		try (InputStream in = Catalogue.class.getResourceAsStream("messages.properties")) {
			s_texts.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private Catalogue() {
	}

	static String getText(String key) {
		return s_texts.getProperty(key, key);
	}
}
