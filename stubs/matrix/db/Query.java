// Stand-in for the ENOVIA server's kernel API (matrix.db), which can't be had here.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

/**
 * A query on the business objects of the Context.
 */
public class Query {

	String _type;

	short _limit = Short.MAX_VALUE;

	String _vaultPattern = "*";

	/**
	 * @param type
	 *            the type of the objects to find
	 */
	public void setBusinessObjectType(String type) {
		_type = type;
	}

	/**
	 * @param limit
	 *            the most objects to find
	 */
	public void setObjectLimit(short limit) {
		_limit = limit;
	}

	/**
	 * @param vaultPattern
	 *            the vault of the objects to find, <code>*</code> matches any
	 */
	public void setVaultPattern(String vaultPattern) {
		_vaultPattern = vaultPattern;
	}

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param selects
	 *            the selectables, unused here
	 * @param pageSize
	 *            the page size, unused here
	 * @return an iterator on the objects found
	 */
	public QueryIterator getIterator(Context context, StringList selects, short pageSize) {
		return new QueryIterator(select(context._businessObjects));
	}

	/**
	 * @param rows
	 *            the rows to go over, each starting with its type and vault
	 * @return the rows of the type whose vault matches the pattern, at most the limit
	 */
	List<String[]> select(List<String[]> rows) {
		String vaultRegex = ("\\Q" + _vaultPattern + "\\E").replace("*", "\\E.*\\Q");
		List<String[]> found = new ArrayList<String[]>();
		for (String[] row : rows) {
			if (found.size() < _limit && row[0].equals(_type) && row[1].matches(vaultRegex))
				found.add(row);
		}
		return found;
	}
}
