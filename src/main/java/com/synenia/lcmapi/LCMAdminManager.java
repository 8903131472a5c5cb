/*
 * Write side of the LCM API: the create methods hand out new nodes, models and states, which
 * callers fill in and pass to the save methods, after which the runtime manager finds them; the
 * delete methods take them away again.
 */
package com.synenia.lcmapi;

/**
 * Defines, versions, saves and deletes lifecycle models and LCM nodes.
 */
public interface LCMAdminManager {

	public LCMNode createLCMNode() throws LCMException;

	public LCModel createLCModel() throws LCMException;

	public LCModel createVersion(LCModel lcModel) throws LCMException;

	public LCState createLCState() throws LCMException;

	public void deleteLCMNode(LCMNode lcmNode) throws LCMException;

	public void deleteLCModel(LCModel lcModel) throws LCMException;

	public void deleteLCModel(LCModel lcModel, boolean purge) throws LCMException;

	public void saveLCMNode(LCMNode lcmNode) throws LCMException;

	public void saveLCModel(LCModel lcModel, boolean isNewVersion) throws LCMException;

	public void saveLCModel(LCModel lcModel) throws LCMException;
}
