/*
 * Stand-in for the registry's version service (host package, not part of this bundle): how the associations of one
 * type are copied into a new version: those the versioned object holds (source mode) and those pointing at it
 * (target mode). The stand-in copies only those the object holds, so it reads the source mode only.
 */
package com.synenia.registry.versionmanagementservices;

public class CopyRule {
	private final String m_associationTypeKey;
	private final VersionCopyMode m_sourceMode;

	public CopyRule(String associationTypeKey, VersionCopyMode sourceMode, VersionCopyMode targetMode) {
		m_associationTypeKey = associationTypeKey;
		m_sourceMode = sourceMode;
	}

	String getAssociationTypeKey() {
		return m_associationTypeKey;
	}

	/** Whether the associations of the type that the object holds are left out of a new version. */
	boolean isNotCopied() {
		return m_sourceMode == VersionCopyMode.NONE;
	}
}
