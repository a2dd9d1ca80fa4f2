// Stand-in for the ENOVIA server's kernel API (matrix.db), which can't be had here.
package matrix.db;

import java.util.List;

/**
 * An iterator on the connections that a relationship query found.
 */
public class RelationshipQueryIterator extends QueryIterator {

	/**
	 * @param rows
	 *            what the query found
	 */
	RelationshipQueryIterator(List<String[]> rows) {
		super(rows);
	}
}
