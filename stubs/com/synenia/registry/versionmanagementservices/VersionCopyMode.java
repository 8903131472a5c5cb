/*
 * Stand-in for the registry's version service (host package, not part of this bundle): how far a version copies.
 */
package com.synenia.registry.versionmanagementservices;

public enum VersionCopyMode {
	DEEP, SHALLOW, NONE
}
