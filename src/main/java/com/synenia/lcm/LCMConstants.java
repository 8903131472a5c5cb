package com.synenia.lcm;

/**
 * These are concept values matched by name. saveLCModel formats INMLFE0030 with
 * PREDEFINED_STATE_ACTIVE_CONCEPT_VALUE.
 */
public interface LCMConstants {

	/** the value of the Lifecycle Model concept */
	public static final String LIFE_CYCLE_MODEL_CONCEPT_VALUE = "Lifecycle Model";
	/** the name of the Preferred Next State Change */
	public static final String PREFERRED_NEXT_CHANGE_CONCEPT_VALUE = "Preferred Next State Change";
	/** the Predefined States */
	public static final String PREDEFINED_STATES_CONCEPT_VALUE = "Predefined States";
	/** the Active state */
	public static final String PREDEFINED_STATE_ACTIVE_CONCEPT_VALUE = "Active";
	/** the Inactive state */
	public static final String PREDEFINED_STATE_INACTIVE_CONCEPT_VALUE = "Inactive";
	/** the Superseded state */
	public static final String PREDEFINED_STATE_SUPERSEDED_CONCEPT_VALUE = "Superseded";
	/** the Retired state */
	public static final String PREDEFINED_STATE_RETIRED_CONCEPT_VALUE = "Retired";

	
	/** Registry type */
	public static final String SYNENIA_REGISTRY_TYPE_NAME = "{http://namespaces.SyneNia.com/Schema}SyneNiaRegistry";

}
