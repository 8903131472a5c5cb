/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a slot of a registry object.
 */
package com.synenia.jaxr.infomodel;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.infomodel.Slot;

public class SyneNiaSlot implements Slot {
	private String m_name;
	private String m_slotType;
	private Collection m_values;

	public SyneNiaSlot(String name, Collection values, String slotType) {
		m_name = name;
		m_values = new ArrayList(values);
		m_slotType = slotType;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getSlotType() {
		return m_slotType;
	}

	public void setSlotType(String slotType) {
		m_slotType = slotType;
	}

	public Collection getValues() {
		return m_values;
	}

	public void setValues(Collection values) {
		m_values = new ArrayList(values);
	}
}
