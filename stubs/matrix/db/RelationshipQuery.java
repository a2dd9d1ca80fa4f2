// Stand-in for the ENOVIA server's kernel API (matrix.db), which can't be had here.
package matrix.db;

import matrix.util.StringList;

/**
 * A query on the connections of the Context.
 */
public class RelationshipQuery extends Query {

	/**
	 * @param type
	 *            the relationship type of the connections to find
	 */
	public void setRelationshipType(String type) {
		_type = type;
	}

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param selects
	 *            the selectables, unused here
	 * @param pageSize
	 *            the page size, unused here
	 * @return an iterator on the connections found
	 */
	@Override
	public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize) {
		return new RelationshipQueryIterator(select(context._connections));
	}
}
