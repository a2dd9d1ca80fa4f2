import com.dassault_systemes.vplm.config.cfgdyn.CfgDynConfigSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Command dispatcher run as an MQL program. Sessions live in a static map keyed by session id, so
 * they persist between invocations in the same JVM. The result is returned as the string "TRUE" or
 * "FALSE".
 */
public class CfgDynFiltering_mxJPO {
	
	/**
	 * This logger has the same name as the one in ConfigFilterFactory_mxJPO, so Logger.getLogger
	 * returns the same instance. The "log" command therefore changes the level for both classes.
	 */
	private static final Logger _log = Logger.getLogger("CfgDynFiltering");
	
	/**
	 * Map instances of CfgDynConfigSession
	 * key: session id / value: CfgDynConfigSession instance
	 */
	protected static Map<String,CfgDynConfigSession> _mapSessions = new ConcurrentHashMap<String,CfgDynConfigSession>();
		
    /**
     * Constructor.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds no arguments
     */
    public CfgDynFiltering_mxJPO(Context context, String[] args) {
    }
	
    /**
     * Main entry point.
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            the commands and their arguments
     * @throws Exception
     *             if the operation fails
     */
    public String mxMain(Context context, String[] args) throws Exception {
    	// Timing is measured only when FINE is enabled. The elapsed time is added to
    	// ConfigFilterFactory_mxJPO's accumulator, which that class logs and resets on its next
    	// mxMain call.
    	long elapsedNanos = 0;
    	if(_log.isLoggable(Level.FINE))
    		elapsedNanos = System.nanoTime();               
    	boolean result = true;
    	String command = null;
    	try {
    		// With no arguments, every session is printed and the result stays TRUE.
    		if (0 == args.length) {
    			printAll(context);
    		}else {
    			int i = 0;
    			// Commands run in order. Once a command returns false, the remaining commands are
    			// skipped.
    			while (i < args.length && result) {
    				command = args[i++];
    				if("init".equalsIgnoreCase(command)) {
    					// The session id comes first. The inner loop then consumes every remaining
    					// argument, so "init" must be the last command in a call.
    					String sessionId = args[i++];
    					List<String> rootPathInstancesUUID = null;
    					List<String> compiledFormList = null;
    					String optionName = null;
    					// "rootpath" and "binary" choose which list receives the values that
    					// follow. A value before either keyword, or a repeated keyword, throws an
    					// exception.
    					while(i < args.length) {
							if ("rootpath".equalsIgnoreCase(args[i])) {
								if (null != rootPathInstancesUUID)
									throw new MatrixException("Arg rootpath already defined");
								// The total argument count is an upper bound on how many values
								// can follow.
								rootPathInstancesUUID = new ArrayList<String>(args.length);
								optionName = args[i];
	    					} else if("binary".equalsIgnoreCase(args[i])) {
								if (null != compiledFormList)
									throw new MatrixException("Arg binary already defined");
								compiledFormList = new ArrayList<String>();
								optionName = args[i];
	    					} else if (null != optionName) {
	    						if("rootpath".equalsIgnoreCase(optionName)) {
									rootPathInstancesUUID.add(args[i]);
	    						} else if("binary".equalsIgnoreCase(optionName)) {
	    							compiledFormList.add(args[i]);
	    						}
	    					} else {
	    						throw new MatrixException("Unexpected arg: " + args[i]);
	    					}
    						i++;
    					}
    					// "binary" with no values is rejected, but "rootpath" with no values
    					// passes an empty list. A keyword that never appears is passed on as null.
    					if(null != compiledFormList && compiledFormList.isEmpty())
							throw new MatrixException("Unexpected binary arg without value ");
						result &= init(context, sessionId, rootPathInstancesUUID, compiledFormList);
						if(_log.isLoggable(Level.FINER)) {
							// At FINER, the session state is printed right after it is
							// initialised.
							print(context, sessionId);
						}
					}else if("run".equalsIgnoreCase(command)) {
						String sessionId = args[i++]; // sessionId
						// Exactly eight arguments follow "run": the session id, then seven flags
						// and ids. Java evaluates call arguments left to right, so the i++ reads
						// line up with the parameter order.
						result &= run(context, sessionId, args[i++], args[i++], args[i++], args[i++] , args[i++], args[i++], args[i++]);
						if(_log.isLoggable(Level.FINER)) {
							_log.finer(command+" result : "+ (result ? "TRUE" : "FALSE"));
							print(context, sessionId);
						}

					} else if("release".equalsIgnoreCase(command)) {
						result &= release(context, args[i++]);
					} else if("releaseAll".equalsIgnoreCase(command)) {
						result &= releaseAll(context);
					} else if("print".equalsIgnoreCase(command)) {
						result &= print(context, args[i++]);
	    			} else if("printAll".equalsIgnoreCase(command)) {
						result &= printAll(context);
					} else if("log".equalsIgnoreCase(command)) {
						result &= log(context, args[i++]);
					} else {
						throw new MatrixException("Unknown command : "+command);
					}
    			}
    		}
    	}catch(ArrayIndexOutOfBoundsException e) {
    		_log.severe("Wrong number of arguments for command : "+command+" - "+e.toString().trim());
    		throw e;
    	} 
    	if(_log.isLoggable(Level.FINE)) {
    		elapsedNanos = System.nanoTime() - elapsedNanos;
    		// This static total is shared with the factory class and read there at FINE.
    		ConfigFilterFactory_mxJPO._elapsedNanosInFiltering += elapsedNanos;
    		_log.fine("[CFG][DynFiltering] Operation : "+command);
    	}
    	return result ? "TRUE" : "FALSE";
    }
    
	/**
	 * Get an existing configuration session from the session id
	 * @param context
	 * @param sessionId
	 * @return CfgDynConfigSession instance
	 * @throws Exception if not found
	 */
	private CfgDynConfigSession getSession(Context context, String sessionId) throws Exception {
		return getSession(context, sessionId, true);
	}
    
	/**
	 * Get an existing configuration session from the session id
	 * @param context
	 * @param sessionId
	 * @param mustExist
	 * @return CfgDynConfigSession instance or null if not found
	 * @throws Exception
	 */
	private CfgDynConfigSession getSession(Context context, String sessionId, boolean mustExist) throws Exception {
		// When mustExist is false, an unknown id returns null instead of throwing.
		CfgDynConfigSession session = _mapSessions.get(sessionId);
		if(null == session && mustExist)
			throw new MatrixException("Config Session not found sessionId="+sessionId);
		return session;
	}
	
	/**
	 * Get or create a configuration session from the session id
	 * @param context
	 * @param sessionId
	 * @return CfgDynConfigSession instance
	 * @throws Exception
	 */
	private CfgDynConfigSession createSession(Context context, String sessionId) throws Exception {
		// An existing session is reused, so calling "init" again for an id re-initialises the same
		// instance.
		CfgDynConfigSession session = _mapSessions.get(sessionId);
		if(null == session) {
			session = new CfgDynConfigSession(context, sessionId);
			_mapSessions.put(sessionId, session);
		}
		return session;
	}
	
	/**
	 * Initialize a configuration session from the session id
	 * @param context
	 * @param sessionId
	 * @param rootPathInstancesUUID
	 * @param compiledFormList
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean init(Context context, String sessionId, List<String> rootPathInstancesUUID, List<String> compiledFormList) throws Exception {
		
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("CfgDynFiltering_mxJPO", "init sessionId="+sessionId+" - rootPathInstancesUUID="+rootPathInstancesUUID+" - compiledFormList="+compiledFormList);
		}
		CfgDynConfigSession session = createSession(context, sessionId);
		// Rootpath and binary lists may be null here when the keyword was not given.
		session.init(context, rootPathInstancesUUID, compiledFormList);
		return true;
	}
	
	/**
	 * Release a configuration session from the session id
	 * @param context
	 * @param sessionId
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean release(Context context, String sessionId) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("CfgDynFiltering_mxJPO", "release sessionId="+sessionId);
		}
		// An unknown session id is a no-op that still returns true.
		CfgDynConfigSession session = getSession(context, sessionId, false);
		if(null != session) {
			// The session's filters are released before it is dropped from the map.
			session.releaseAllCfgFilters(context);
			_mapSessions.remove(sessionId);
		}
		return true;
	}
			
	/**
	 * release all configuration sessions
	 * @param context
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean releaseAll(Context context) throws Exception {
		
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("CfgDynFiltering_mxJPO", "releaseAll");
		}
		// Every session's filters are released first, and only then is the map emptied.
		for(CfgDynConfigSession session : _mapSessions.values() ) {	
			session.releaseAllCfgFilters(context);
		}
		_mapSessions.clear();
		return true;
	}
	
	/**
	 * Buffer contextual informations
	 * @param context
	 * @param sessionId
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean buffer(Context context, String sessionId, String businessObjectFromId, String relationshipId, String businessObjectToId, String instanceHasStaticMapping, String referenceToHasConfigContext) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("CfgDynFiltering_mxJPO", "buffer SessionId="+sessionId
				+" - BusinessObjectFromId="+businessObjectFromId
				+" - RelationshipId="+relationshipId
				+" - BusinessObjectToId="+businessObjectToId
				+" - InstanceHasStaticMapping="+instanceHasStaticMapping
				+" - ReferenceToHasConfigContext="+referenceToHasConfigContext);
		}
		// Throws when the session id was never initialised.
		CfgDynConfigSession session = getSession(context, sessionId);
		session.buffer(context, businessObjectFromId, relationshipId, businessObjectToId, instanceHasStaticMapping, referenceToHasConfigContext);			
		return true;
	}
	
	/**
	 * Apply authoring filter
	 * @param context
	 * @param sessionId
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean applyFilter(Context context, String sessionId, String businessObjectFromId, String relationshipId, String businessObjectToId, String instanceHasStaticMapping, String referenceToHasConfigContext) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("CfgDynFiltering_mxJPO", "applyFilter SessionId="+sessionId
					+" - BusinessObjectFromId="+businessObjectFromId
					+" - RelationshipId="+relationshipId
					+" - BusinessObjectToId="+businessObjectToId
					+" - InstanceHasStaticMapping="+instanceHasStaticMapping
					+" - ReferenceToHasConfigContext="+referenceToHasConfigContext);
		}
		CfgDynConfigSession session = getSession(context, sessionId);
		return session.applyFilter(context, businessObjectFromId, relationshipId, businessObjectToId, instanceHasStaticMapping, referenceToHasConfigContext);
	}
	

	/**
	 * Apply interface filter 
	 * @param context
	 * @param sessionId
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean applyFilterER(Context context, String sessionId, String businessObjectFromId, String relationshipId, String businessObjectToId) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("CfgDynFiltering_mxJPO", "applyFilterER SessionId="+sessionId
					+" - BusinessObjectFromId="+businessObjectFromId
					+" - RelationshipId="+relationshipId
					+" - BusinessObjectToId="+businessObjectToId);
		}
		CfgDynConfigSession session = getSession(context, sessionId);
		return session.applyFilterER(context, businessObjectFromId, relationshipId, businessObjectToId);
	}
	
	/**
	 * run specific filter operation
	 * 
	 * @param context
	 * @param sessionId
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean run(Context context, String sessionId, String businessObjectFromId, String relationshipId, String businessObjectToId, String instanceHasConfigEffectivity, String interfaceEffectivity, String instanceHasStaticMapping, String referenceToHasConfigContext) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("CfgDynFiltering_mxJPO", "run SessionId="+sessionId
					+" - BusinessObjectFromId="+businessObjectFromId
					+" - RelationshipId="+relationshipId
					+" - BusinessObjectToId="+businessObjectToId
					+" - InstanceHasConfigEffectivity="+instanceHasConfigEffectivity
					+" - InterfaceEffectivity="+interfaceEffectivity
					+" - InstanceHasStaticMapping="+instanceHasStaticMapping
					+" - ReferenceToHasConfigContext="+referenceToHasConfigContext);
		}
		boolean result;
		// Config effectivity takes precedence: when it is "true", the interface effectivity flag
		// is ignored. Only the text "true", in any case, counts as set. When neither flag is set,
		// the link is buffered instead of filtered.
		if(instanceHasConfigEffectivity.equalsIgnoreCase("true"))
			result = applyFilter(context, sessionId, businessObjectFromId, relationshipId, businessObjectToId, instanceHasStaticMapping, referenceToHasConfigContext);
		else if(interfaceEffectivity.equalsIgnoreCase("true"))
			result = applyFilterER(context, sessionId, businessObjectFromId, relationshipId, businessObjectToId);
		else
			result = buffer(context, sessionId, businessObjectFromId, relationshipId, businessObjectToId, instanceHasStaticMapping, referenceToHasConfigContext);
		return result;
	}
	
	/**
	 * print binaries attached to a configuration session
	 * @param context
	 * @param sessionId
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean print(Context context, String sessionId) throws Exception {
		 CfgDynConfigSession session = getSession(context, sessionId);
		 session.print(context);
		 return true;
	}

	/**
	 * print binaries attached to all configuration sessions
	 * @param context
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean printAll(Context context) throws Exception {
		for(CfgDynConfigSession session : _mapSessions.values() ) {
			session.print(context);
		}
		return true;
	}

	/**
	 * Log
	 * @param context
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean log(Context context, String logLevel) throws Exception {
		
		// A level name that is not recognised, or null, leaves the level unchanged and still
		// returns true.
		if(null != logLevel) {
			if(logLevel.equalsIgnoreCase("OFF"))
				_log.setLevel(Level.OFF);
			else if(logLevel.equalsIgnoreCase("SEVERE"))
				_log.setLevel(Level.SEVERE);
			else if(logLevel.equalsIgnoreCase("WARNING"))
				_log.setLevel(Level.WARNING);
			else if(logLevel.equalsIgnoreCase("INFO"))
				_log.setLevel(Level.INFO);
			else if(logLevel.equalsIgnoreCase("CONFIG"))
				_log.setLevel(Level.CONFIG);
			else if(logLevel.equalsIgnoreCase("FINE"))
				_log.setLevel(Level.FINE);
			else if(logLevel.equalsIgnoreCase("FINER"))
				_log.setLevel(Level.FINER);
			else if(logLevel.equalsIgnoreCase("FINEST"))
				_log.setLevel(Level.FINEST);
			else if(logLevel.equalsIgnoreCase("ALL"))
				_log.setLevel(Level.ALL);
		}
		return true;
	}
}
