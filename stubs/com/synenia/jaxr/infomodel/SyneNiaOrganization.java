/*
 * Stand-in for the SyneNia registry's JAXR client (host package, not part of this bundle): an organization and its users.
 */
package com.synenia.jaxr.infomodel;

import com.synenia.jaxr.SyneNiaRegistry;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.PostalAddress;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.User;

public class SyneNiaOrganization extends SyneNiaRegistryObject implements Organization {
	private final Collection<User> m_users = new ArrayList<User>();

	public SyneNiaOrganization(SyneNiaRegistry registry) {
		super(registry);
	}

	public String getKind() {
		return "Organization";
	}

	public void addUser(User user) {
		((SyneNiaUser) user).setOrganization(this);
		m_users.add(user);
	}

	public void addUsers(Collection users) {
		for (Object user : users) {
			addUser((User) user);
		}
	}

	public void removeUser(User user) {
		m_users.remove(user);
	}

	public void removeUsers(Collection users) {
		m_users.removeAll(users);
	}

	public Collection getUsers() {
		return m_users;
	}

	public PostalAddress getPostalAddress() {
		throw unsupported();
	}

	public void setPostalAddress(PostalAddress address) {
		throw unsupported();
	}

	public User getPrimaryContact() {
		throw unsupported();
	}

	public void setPrimaryContact(User user) {
		throw unsupported();
	}

	public Collection getTelephoneNumbers(String type) {
		throw unsupported();
	}

	public void setTelephoneNumbers(Collection numbers) {
		throw unsupported();
	}

	public void addService(Service service) {
		throw unsupported();
	}

	public void addServices(Collection services) {
		throw unsupported();
	}

	public void removeService(Service service) {
		throw unsupported();
	}

	public void removeServices(Collection services) {
		throw unsupported();
	}

	public Collection getServices() {
		throw unsupported();
	}

	public void addChildOrganization(Organization organization) {
		throw unsupported();
	}

	public void addChildOrganizations(Collection organizations) {
		throw unsupported();
	}

	public void removeChildOrganization(Organization organization) {
		throw unsupported();
	}

	public void removeChildOrganizations(Collection organizations) {
		throw unsupported();
	}

	public int getChildOrganizationCount() {
		throw unsupported();
	}

	public Collection getChildOrganizations() {
		throw unsupported();
	}

	public Collection getDescendantOrganizations() {
		throw unsupported();
	}

	public Organization getParentOrganization() {
		throw unsupported();
	}

	public Organization getRootOrganization() {
		throw unsupported();
	}
}
