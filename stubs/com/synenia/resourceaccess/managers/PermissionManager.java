/*
 * Stand-in for the registry's user directory (host package, not part of this bundle).
 */
package com.synenia.resourceaccess.managers;

import com.synenia.resourceaccess.resources.SyneNiaPermission;

public class PermissionManager {

	PermissionManager() {
	}

	public SyneNiaPermission getPermission(String key) {
		return new SyneNiaPermission(key);
	}
}
