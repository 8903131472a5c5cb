package com.synenia.lcmapi;

/**
 * The states of a lifecycle model itself.
 */
public enum LCModelState {
	/**
	 * A model starts INACTIVE and is ACTIVE once saved; a RETIRED model cannot go back to ACTIVE.
	 */
	INACTIVE, ACTIVE, SUPERSEDED, RETIRED
}
