package com.synenia.lcmapi;

/**
 * The outcome of a state change of a registry object.
 */
public enum LCStateChangeStatus {
	OK, PENDING, REJECTED
}
