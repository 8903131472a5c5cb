/*
 * Deletes a lifecycle model when run by an extension point: execute first calls removeEnabledTypes
 * with the model's current enabled types, and only if that returns true deletes the model through
 * LCModelImpl.deleteModelInternal.
 */
package com.synenia.lcm;

import com.synenia.jaxr.ExtensionOperation;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCModel;
import com.softwareag.util.messages.ErrorMessage;

import javax.xml.registry.BulkResponse;

public class LCMDeleteOperation implements ExtensionOperation {
	private LCModel lcModel;
	private LCMRegistryServiceImpl lcmRs;

	public LCMDeleteOperation(LCMRegistryServiceImpl lcmRs, LCModel model) {
		this.lcmRs = lcmRs;
		this.lcModel = model;
	}
	
	public BulkResponse execute() throws LCMException {
		boolean isRemovedFromLCEnabledTypes = lcModel.removeEnabledTypes(lcModel.getEnabledTypes(), true);
		// A false result means no deletion happens; the INMLFE0031 message in the registry
		// service's locale is thrown instead.
		if(isRemovedFromLCEnabledTypes) {
            return ((LCModelImpl)lcModel).deleteModelInternal(true);
		} else {
			String messageText = new ErrorMessage("INMLFE0031").getMessage(lcmRs.getLocale());
			throw new LCMException(messageText);
		}
	}

}
