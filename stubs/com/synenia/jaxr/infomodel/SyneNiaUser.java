/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): a registry user;
 * its name is the user name it signs in with.
 */
package com.synenia.jaxr.infomodel;

import com.synenia.jaxr.SyneNiaRegistry;

import java.net.URL;
import java.util.Collection;

import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.PersonName;
import javax.xml.registry.infomodel.User;

public class SyneNiaUser extends SyneNiaRegistryObject implements User {
	private Organization m_organization = null;

	public SyneNiaUser(SyneNiaRegistry registry) {
		super(registry);
	}

	public String getKind() {
		return "User";
	}

	public Organization getOrganization() {
		return m_organization;
	}

	void setOrganization(Organization organization) {
		m_organization = organization;
	}

	public PersonName getPersonName() {
		throw unsupported();
	}

	public void setPersonName(PersonName personName) {
		throw unsupported();
	}

	public Collection getPostalAddresses() {
		throw unsupported();
	}

	public void setPostalAddresses(Collection addresses) {
		throw unsupported();
	}

	public URL getUrl() {
		throw unsupported();
	}

	public void setUrl(URL url) {
		throw unsupported();
	}

	public Collection getTelephoneNumbers(String type) {
		throw unsupported();
	}

	public void setTelephoneNumbers(Collection numbers) {
		throw unsupported();
	}

	public Collection getEmailAddresses() {
		throw unsupported();
	}

	public void setEmailAddresses(Collection addresses) {
		throw unsupported();
	}

	public String getType() {
		throw unsupported();
	}

	public void setType(String type) {
		throw unsupported();
	}
}
