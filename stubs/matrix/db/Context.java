// Stand-in for the ENOVIA server's kernel API (matrix.db), which can't be had here.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The session, holding an in-memory database.
 */
public class Context {

	/** business objects: type, vault, name, revision */
	final List<String[]> _businessObjects = new ArrayList<String[]>();

	/** connections: type, vault */
	final List<String[]> _connections = new ArrayList<String[]>();

	/** filters: key: filter name / value: where clause */
	final Map<String,String> _filters = new HashMap<String,String>();
}
