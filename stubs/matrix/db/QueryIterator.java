// Stand-in for the ENOVIA server's kernel API (matrix.db), which can't be had here.
package matrix.db;

import java.util.Iterator;
import java.util.List;

/**
 * An iterator on what a query found.
 */
public class QueryIterator {

	private final Iterator<String[]> _rows;

	/**
	 * @param rows
	 *            what the query found
	 */
	QueryIterator(List<String[]> rows) {
		_rows = rows.iterator();
	}

	/**
	 * @return true when a row is left
	 */
	public boolean hasNext() {
		return _rows.hasNext();
	}

	/**
	 * Closes the iterator: the in-memory database holds nothing open.
	 */
	public void close() {
	}
}
