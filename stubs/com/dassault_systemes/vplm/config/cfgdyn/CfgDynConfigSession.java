// Stand-in for the ENOVIA server's configuration engine (com.dassault_systemes.vplm.config), which can't be had here.
package com.dassault_systemes.vplm.config.cfgdyn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * One configuration session. In this stand-in a binary names an instance that the configuration keeps.
 */
public class CfgDynConfigSession {

	private final String _sessionId;

	private final List<String> _rootPathInstancesUUID = new ArrayList<String>();

	private final List<String> _compiledFormList = new ArrayList<String>();

	/** key: business object to id / value: from id, relationship id and the two flags it was reached by */
	private final Map<String,List<String>> _buffer = new LinkedHashMap<String,List<String>>();

	/**
	 * Constructor.
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param sessionId
	 *            the session id
	 */
	public CfgDynConfigSession(Context context, String sessionId) {
		_sessionId = sessionId;
	}

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param rootPathInstancesUUID
	 *            the root path, or null
	 * @param compiledFormList
	 *            the binaries, or null
	 */
	public void init(Context context, List<String> rootPathInstancesUUID, List<String> compiledFormList) {
		releaseAllCfgFilters(context);
		if (null != rootPathInstancesUUID)
			_rootPathInstancesUUID.addAll(rootPathInstancesUUID);
		if (null != compiledFormList)
			_compiledFormList.addAll(compiledFormList);
	}

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @return the id that the filter's clause names the session by
	 */
	public String getInputFilterId(Context context) {
		return _sessionId;
	}

	/**
	 * Records how a business object was reached.
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param businessObjectFromId
	 *            the from object
	 * @param relationshipId
	 *            the relationship
	 * @param businessObjectToId
	 *            the to object
	 * @param instanceHasStaticMapping
	 *            true when the instance has a static mapping
	 * @param referenceToHasConfigContext
	 *            true when the to reference has a configuration context
	 */
	public void buffer(Context context, String businessObjectFromId, String relationshipId, String businessObjectToId, String instanceHasStaticMapping, String referenceToHasConfigContext) {
		_buffer.put(businessObjectToId, Arrays.asList(businessObjectFromId, relationshipId, instanceHasStaticMapping, referenceToHasConfigContext));
	}

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param businessObjectFromId
	 *            the from object
	 * @param relationshipId
	 *            the relationship
	 * @param businessObjectToId
	 *            the to object
	 * @param instanceHasStaticMapping
	 *            true when the instance has a static mapping
	 * @param referenceToHasConfigContext
	 *            true when the to reference has a configuration context
	 * @return true when the configuration keeps the relationship
	 */
	public boolean applyFilter(Context context, String businessObjectFromId, String relationshipId, String businessObjectToId, String instanceHasStaticMapping, String referenceToHasConfigContext) {
		return _compiledFormList.isEmpty() || _compiledFormList.contains(relationshipId);
	}

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param businessObjectFromId
	 *            the from object
	 * @param relationshipId
	 *            the relationship
	 * @param businessObjectToId
	 *            the to object
	 * @return true when the configuration keeps the relationship
	 */
	public boolean applyFilterER(Context context, String businessObjectFromId, String relationshipId, String businessObjectToId) {
		return applyFilter(context, businessObjectFromId, relationshipId, businessObjectToId, null, null);
	}

	/**
	 * Prints the session on one line of standard output.
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 */
	public void print(Context context) {
		System.out.println(_sessionId + " rootpath " + _rootPathInstancesUUID + " binary " + _compiledFormList + " buffer " + _buffer);
	}

	/**
	 * Drops the root path, the binaries and the buffer.
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 */
	public void releaseAllCfgFilters(Context context) {
		_rootPathInstancesUUID.clear();
		_compiledFormList.clear();
		_buffer.clear();
	}
}
