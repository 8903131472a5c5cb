/*
 * Stand-in for the registry's version service (host package, not part of this bundle): how the associations of one
 * type are copied into a new version.
 */
package com.synenia.registry.versionmanagementservices;

public class CopyRule {
	private final String m_associationTypeKey;
	private final VersionCopyMode m_sourceMode;
	private final VersionCopyMode m_targetMode;

	public CopyRule(String associationTypeKey, VersionCopyMode sourceMode, VersionCopyMode targetMode) {
		m_associationTypeKey = associationTypeKey;
		m_sourceMode = sourceMode;
		m_targetMode = targetMode;
	}

	String getAssociationTypeKey() {
		return m_associationTypeKey;
	}

	/** Whether associations of the type are left out of a new version. */
	boolean isNotCopied() {
		return m_sourceMode == VersionCopyMode.NONE || m_targetMode == VersionCopyMode.NONE;
	}
}
