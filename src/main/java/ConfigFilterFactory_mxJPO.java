/*
 * Creates and removes a relationship filter tied to a CfgDynFiltering session that has the same
 * name. mxMain reads commands from args; init first runs the CfgDynFiltering program through MQL
 * to register the session, then builds the where clause and adds a filter under that name.
 * buildFilterWhereClause reads CfgDynFiltering_mxJPO._mapSessions directly, so the program call
 * must have registered the session first. release runs the session release and then deletes the
 * filter. releaseAll, print and printAll only forward to the program. The static timing counter is
 * filled by that class and logged and reset here.
 */
import com.dassault_systemes.vplm.config.utilities.FilterWhereClauseBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConfigFilterFactory_mxJPO {
	
	/**
	 * Passed as the program name to "execute program", so it must match the name CfgDynFiltering
	 * runs under.
	 */
	private final String _PRGM_NAME_CFGDYNFILTERING = "CfgDynFiltering";
	
	private final Logger _log = Logger.getLogger("CfgDynFiltering");
	
    /**
     * Static accumulator that CfgDynFiltering_mxJPO.mxMain adds to when FINE logging is on; it is
     * shared by every caller in the JVM.
     */
    protected static long _elapsedNanosInFiltering = 0;
    
    /**
     * Constructor.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds no arguments
     */
    public ConfigFilterFactory_mxJPO(Context context, String[] args) {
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
    	// Reports the accumulated time and then resets it, so each logged value covers the
    	// filtering work since the previous FINE-level call here.
    	if(_log.isLoggable(Level.FINE)) {
    		_log.fine("[CFG][FilterFactory] Elapsed time in current filter : "+_elapsedNanosInFiltering+" (nanoseconds)");
    		_elapsedNanosInFiltering = 0;
    	}
    	// Declared outside the command loop, so a later init in the same call with no "mode" token
    	// reuses the mode set by an earlier one.
    	String globalLevelTuningClause = "default";
    	boolean result = true;
    	String command = null;
    	try {   
    	    if (0 == args.length) {
    	        printAll(context);
    	    }else {
                int i = 0;
                // Each command advances i past the arguments it uses; the loop stops at the first
                // command that returns false.
                while (i < args.length && result) {
                    command = args[i++];
                    if("init".equalsIgnoreCase(command)) {
                        String filterName = args[i++];
                        List<String> rootPathInstancesUUID = null;
                        List<String> compiledFormList = null;
                        String optionName = null;
                        // init consumes every remaining argument, so any command written after
                        // init is parsed as an init option and rejected or swallowed.
                        while(i < args.length) {
                            if ("rootpath".equalsIgnoreCase(args[i])) {
                                if (null != rootPathInstancesUUID)
                                    throw new MatrixException("Arg rootpath already defined");
                                // args.length is only an upper bound on the number of root path
                                // values.
                                rootPathInstancesUUID = new ArrayList<String>(args.length);
                                optionName = args[i];
                            } else if("binary".equalsIgnoreCase(args[i])) {
                                if (null != compiledFormList)
                                    throw new MatrixException("Arg binary already defined");
                                compiledFormList = new ArrayList<String>();
                                optionName = args[i];
                            }else if("mode".equalsIgnoreCase(args[i])) {
                                // "mode" takes the next token as its value and leaves optionName
                                // unchanged, so tokens after the mode value still go to the list
                                // opened before it.
                                i++;
                                globalLevelTuningClause=args[i];
                            } else if (null != optionName) {
                                if("rootpath".equalsIgnoreCase(optionName)) {
                                    rootPathInstancesUUID.add(args[i]);
                                } else if("binary".equalsIgnoreCase(optionName)) {
                                    compiledFormList.add(args[i]);
                                }
                            } else if ((3==args.length || 5==args.length)) {
                                compiledFormList = Arrays.asList(args[i]);
                            } else {
                                throw new MatrixException("Unexpected arg: " + args[i]);
                            }
                            i++;
                        }
                        // A "binary" with no values is rejected, while an empty rootpath is
                        // accepted and simply omitted when init builds the program arguments.
                        if(null != compiledFormList && compiledFormList.isEmpty())
                            throw new MatrixException("Unexpected binary arg without value");
                        result &= init(context, filterName, rootPathInstancesUUID, compiledFormList,globalLevelTuningClause);
                        if(_log.isLoggable(Level.FINER)) {
                            print(context, filterName);
                        }
                    }else if("release".equalsIgnoreCase(command)) {
                        result &= release(context, args[i++]);
                    } else if("releaseAll".equalsIgnoreCase(command)) {
                        result &= releaseAll(context);
                    } else if("print".equalsIgnoreCase(command)) {
                        result &= print(context, args[i++]);
                    }else if("printAll".equalsIgnoreCase(command)) {
                        result &= printAll(context);
                    } else {
                        throw new MatrixException("Unknown command : "+command);
                    }
                }
    	    }
    	}catch(ArrayIndexOutOfBoundsException e) {
    		// Reached when a command's argument is missing, e.g. "release" as the last token, and
    		// rethrown after logging.
    		_log.severe("Wrong number of arguments for command : "+command+" - "+e.toString().trim());
    		throw e;
    	} 
    	return result ? "TRUE" : "FALSE";
    }
        
    
    /**
     * True when at least one VPMCfgInstanceConfiguration business object exists in vault "vplm";
     * the limit and page size of 1 fetch at most one object.
     */
    private boolean isThereAtLeastOneStaticMapping(Context context) throws MatrixException {
    	boolean result = false;
    	Query staticMappingQuery = new Query();
    	staticMappingQuery.setBusinessObjectType("VPMCfgInstanceConfiguration");
    	staticMappingQuery.setObjectLimit((short)1);
    	staticMappingQuery.setVaultPattern("vplm");
    	QueryIterator queryIterator = staticMappingQuery.getIterator(context,new StringList(),(short)1);
    	
    	try {
			if (queryIterator.hasNext()){
				result = true;
			}
		}
		finally {
			if (queryIterator != null) 
				queryIterator.close();
		}
    	
    	return result;
	}

	/**
	 * Same existence test for relationships of type "Model Template", searched in every vault.
	 */
	private boolean isThereAtLeastOneCompositionMatrixExists(Context context) throws MatrixException {

		boolean result = false;
		RelationshipQuery compositionMatrixRQ = new RelationshipQuery();
		compositionMatrixRQ.setRelationshipType("Model Template");
		compositionMatrixRQ.setObjectLimit((short)1);
		compositionMatrixRQ.setVaultPattern("*");
		RelationshipQueryIterator queryIterator = compositionMatrixRQ.getIterator(context,new StringList(),(short)1);
		try {
			if (queryIterator.hasNext()){
				result = true;
			}
		}
		finally {
			if (queryIterator != null) 
				queryIterator.close();
		}
		return result;
	}

	/**
	 * Initialize a configuration session and create the matching filter
	 * @param context
	 * @param filterName
	 * @param rootPathInstancesUUID
	 * @param compiledFormList
	 * @param mode
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean init(Context context, String filterName, List<String> rootPathInstancesUUID, List<String> compiledFormList, String mode) throws Exception {
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("ConfigFilterFactory_mxJPO", "init filterName="+filterName+" - rootPathInstancesUUID="+rootPathInstancesUUID+" - compiledFormList="+compiledFormList);
		}
		MatrixException errorWhenAddingFilter = null;
		// Open the MQL command
		MQLCommand mql = new MQLCommand();
		// One MQL session serves both the program call and the filter creation below.
		mql.open(context);
		// Business Rule : Static Mapping exist ?
		boolean hasStaticMapping = isThereAtLeastOneStaticMapping(context);
		// Business Rule : Composition Matrix exist ?
		boolean hasCompositionMatrix = isThereAtLeastOneCompositionMatrixExists(context);
		
		boolean result = true;
		List<String> argList = new ArrayList<String>();
		// These become the program's arguments, "init <sessionId> [rootpath ...] [binary ...]",
		// with the program name first; the mode is not forwarded.
		argList.add(_PRGM_NAME_CFGDYNFILTERING);
    	argList.add("init");
    	argList.add(filterName); // sessionId
    	if(null != rootPathInstancesUUID && !rootPathInstancesUUID.isEmpty()) {
    		argList.add("rootpath");
    		argList.addAll(rootPathInstancesUUID);
    	}
		if(null != compiledFormList && !compiledFormList.isEmpty()) {
			argList.add("binary");
			argList.addAll(compiledFormList);
		}

		// One placeholder per list item, so the values are passed as parameters. With 5 items the
		// command is "execute program $1 $2 $3 $4 $5;".
		StringBuffer s = new StringBuffer("execute program");
		for (int j=1;j<=argList.size();j++)
			s.append(" $").append(j);
		s.append(";");

		// Initializing the CfgDynFiltering program
		if(!mql.executeCommand(context, s.toString(), argList)) {
			throw new MatrixException("Execute program "+_PRGM_NAME_CFGDYNFILTERING+" init fail: "+mql.getError().trim());				
		}
		
		// Make the where clause
		String filterSelectable = buildFilterWhereClause(context, filterName, compiledFormList, hasStaticMapping, hasCompositionMatrix, mode);

		// Log final filter string
		_log.fine("[CFG][Factory] Filter Where Clause : " + filterSelectable);
			
		// Create the filter
		if(!mql.executeCommand(context, "add filter $1 appliesto rel both type $2 where $3", new String[]{filterName, "*", filterSelectable})) {
			// If this fails, the session registered above stays in the map; release removes both
			// the session and the filter.
			errorWhenAddingFilter = new MatrixException("Unable to add filter "+filterName+": "+mql.getError().trim());
		}

		if(null != errorWhenAddingFilter)
			throw errorWhenAddingFilter;

		return result;
	}
	
	/**
	 * @param context
	 * @param filterName
	 * @param configurationMatrix
	 * @param isThereAtLeastOneStaticMapping
	 * @param isThereAtLeastOneCompositionMatrixExists
	 * @param mode
	 * @return the filter where clause
	 */
	private String buildFilterWhereClause(Context context, String filterName, List<String> configurationMatrix, boolean isThereAtLeastOneStaticMapping, boolean isThereAtLeastOneCompositionMatrixExists, String mode) throws MatrixException {
		// The builder's clause may contain the token %filterId%, which is replaced with the
		// session's input filter id.
		String whereClause = FilterWhereClauseBuilder.buildFilterWhereClause(context, filterName, configurationMatrix, isThereAtLeastOneStaticMapping, isThereAtLeastOneCompositionMatrixExists, mode);
		//Restore the filter id
		if(whereClause.contains("%filterId%")) {
			// The session must be registered under filterName, or get returns null here.
			// replaceAll treats "$" and "\" in the replacement specially.
			whereClause = whereClause.replaceAll("%filterId%",CfgDynFiltering_mxJPO._mapSessions.get(filterName).getInputFilterId(context));
		}

		return whereClause;
	}
	
	/**
	 * Release a configuration session and its filter
	 * @param context
	 * @param filterName
	 * @return if the operation succeeds
	 * @throws Exception
	 */
	private boolean release(Context context, String filterName) throws MatrixException {
		boolean result = true;
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("ConfigFilterFactory_mxJPO", "release filterName="+filterName);
		}
		MatrixException error = null;
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		// Release session
		if(!mql.executeCommand(context, "execute program $1 $2 $3;", new String[]{_PRGM_NAME_CFGDYNFILTERING, "release", filterName})) {
			_log.severe("Unable to release filter session "+filterName);
			error = new MatrixException(mql.getError().trim());
		}
		// Release filter
		if(!mql.executeCommand(context, "delete filter $1;", new String[]{filterName})) {
			_log.severe("Unable to delete filter "+filterName);
			if(null == error)
				error = new MatrixException(mql.getError().trim());
		}
		if(null != error) {
			throw error;
		}
		return result;
	}
			
	/**
	 * release all configuration sessions
	 * @param context
	 * @return if the operation succeeds
	 * @throws Exception
	 */
	private boolean releaseAll(Context context) throws MatrixException {
		if(_log.isLoggable(Level.FINER)) {
			_log.entering("ConfigFilterFactory_mxJPO", "releaseAll");
		}
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		// The command's outcome is ignored and the method always returns true; only sessions are
		// released here, and no filter is deleted.
		mql.executeCommand(context, "execute program $1 $2;", new String[]{_PRGM_NAME_CFGDYNFILTERING, "releaseAll"});	
		
		return true;
	}
	
	/**
	 * print binaries attached to a configuration session
	 * @param context
	 * @param filterName
	 * @return true if operation succeeds
	 * @throws Exception
	 */
	private boolean print(Context context, String filterName) throws Exception {
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		// The outcome is ignored; any output comes from the program's own print, which fails
		// inside the program if the session is unknown.
		mql.executeCommand(context, "execute program $1 $2 $3;", new String[]{_PRGM_NAME_CFGDYNFILTERING, "print", filterName});	
		return true;
	}
	
	/**
	 * print binaries attached to all configuration sessions
	 * @param context
	 * @return if the operation succeeds
	 * @throws Exception
	 */
	private boolean printAll(Context context) throws Exception {
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		// Prints every registered session; with none registered it prints nothing.
		mql.executeCommand(context, "execute program $1 $2;", new String[]{_PRGM_NAME_CFGDYNFILTERING, "printAll"});	
		return true;
	}
}
