/*
 * Stand-in for the registry's policy utilities (host package, not part of this bundle).
 */
package com.synenia.policy;

import com.synenia.jaxr.SyneNiaConnection;

import java.net.MalformedURLException;
import java.net.URL;

public final class PolicyUtil {

	private PolicyUtil() {
	}

	/** The scheme, host and port of the registry's URL. */
	public static String getTomcatURL(String queryManagerURL) throws MalformedURLException {
		URL url = new URL(queryManagerURL);
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "").toString();
	}

	public static String getLoggedInUserName(SyneNiaConnection connection) {
		return connection.getPasswordAuthentication().getUserName();
	}

	public static String getLoggedInUserPassword(SyneNiaConnection connection) {
		return new String(connection.getPasswordAuthentication().getPassword());
	}
}
