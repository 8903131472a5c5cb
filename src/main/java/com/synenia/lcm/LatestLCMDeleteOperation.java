/*
 * Deletes a lifecycle model by first removing all of its enabled types and then calling the
 * model's internal delete. If the types cannot be removed it fails with a localized error and
 * deletes nothing.
 */
package com.synenia.lcm;

import com.synenia.jaxr.ExtensionOperation;
import com.synenia.lcmapi.LCMException;
import com.synenia.lcmapi.LCModel;
import com.softwareag.util.messages.ErrorMessage;

import javax.xml.registry.BulkResponse;

public class LatestLCMDeleteOperation implements ExtensionOperation {

  private LCModel lcModel;

  private LCMRegistryServiceImpl lcmRs;

  public LatestLCMDeleteOperation(LCMRegistryServiceImpl lcmRs, LCModel model) {
    this.lcmRs = lcmRs;
    this.lcModel = model;
  }

  public BulkResponse execute() throws LCMException {
    if (!this.lcModel.removeEnabledTypes(this.lcModel.getEnabledTypes(), true)) {
      throw new LCMException(new ErrorMessage("INMLFE0031").getMessage(this.lcmRs.getLocale()));
    }
    // Requires the model to be an LCModelImpl, or the cast throws.
    return ((LCModelImpl) lcModel).deleteModelInternal(false);
  }

}
