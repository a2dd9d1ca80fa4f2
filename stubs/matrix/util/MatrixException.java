// Stand-in for the ENOVIA server's kernel API (matrix.util), which can't be had here.
package matrix.util;

/**
 * An error of the ENOVIA kernel.
 */
public class MatrixException extends Exception {

	/**
	 * Constructor.
	 *
	 * @param message
	 *            the text of the error
	 */
	public MatrixException(String message) {
		super(message);
	}
}
