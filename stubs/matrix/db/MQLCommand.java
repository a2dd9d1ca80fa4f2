// Stand-in for the ENOVIA server's kernel API (matrix.db), which can't be had here.
package matrix.db;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Runs MQL commands on the in-memory database of a Context.
 */
public class MQLCommand {

	/** a word: in double quotes, in single quotes, or up to a space */
	private static final Pattern _WORD = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");

	private String _result = "";

	private String _error = "";

	/**
	 * Opens the command on a session: the in-memory database needs nothing opened.
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 */
	public void open(Context context) {
	}

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param command
	 *            the MQL command, each word <code>$N</code> standing for the N-th argument
	 * @param args
	 *            the arguments
	 * @return true on success, false on failure
	 */
	public boolean executeCommand(Context context, String command, List<String> args) {
		return executeCommand(context, command, args.toArray(new String[0]));
	}

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param command
	 *            the MQL command, each word <code>$N</code> standing for the N-th argument
	 * @param args
	 *            the arguments
	 * @return true on success, false on failure
	 */
	public boolean executeCommand(Context context, String command, String[] args) {
		List<String> words = new ArrayList<String>();
		Matcher matcher = _WORD.matcher(command.trim().replaceAll(";$", ""));
		while (matcher.find()) {
			String word = null != matcher.group(1) ? matcher.group(1) : null != matcher.group(2) ? matcher.group(2) : matcher.group(3);
			words.add(word.matches("\\$\\d+") ? args[Integer.parseInt(word.substring(1)) - 1] : word);
		}
		try {
			_result = execute(context, words.toArray(new String[0]));
			_error = "";
			return true;
		} catch (MatrixException e) {
			_result = "";
			_error = e.getMessage();
			return false;
		}
	}

	/**
	 * @return the result of the last command
	 */
	public String getResult() {
		return _result;
	}

	/**
	 * @return the text of the last failure
	 */
	public String getError() {
		return _error;
	}

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param w
	 *            the words of the command
	 * @return the result of the command
	 * @throws MatrixException
	 *             if the command fails
	 */
	private String execute(Context context, String[] w) throws MatrixException {
		if (w.length >= 3 && "execute".equalsIgnoreCase(w[0]) && "program".equalsIgnoreCase(w[1])) {
			String[] args = new String[w.length - 3];
			System.arraycopy(w, 3, args, 0, args.length);
			return executeProgram(context, w[2], args);
		} else if (is(w, "add", "filter", null, "appliesto", "rel", "both", "type", null, "where", null)) {
			if (context._filters.containsKey(w[2]))
				throw new MatrixException("Filter " + w[2] + " already exists");
			context._filters.put(w[2], w[9]);
		} else if (is(w, "delete", "filter", null)) {
			if (null == context._filters.remove(w[2]))
				throw new MatrixException("Filter " + w[2] + " does not exist");
		} else if (is(w, "print", "filter", null)) {
			if (!context._filters.containsKey(w[2]))
				throw new MatrixException("Filter " + w[2] + " does not exist");
			return context._filters.get(w[2]);
		} else if (is(w, "add", "bus", null, null, null, "vault", null)) {
			context._businessObjects.add(new String[]{w[2], w[6], w[3], w[4]});
		} else if (is(w, "add", "connection", null, "from", null, null, null, "to", null, null, null)) {
			String vault = vaultOf(context, w[4], w[5], w[6]);
			vaultOf(context, w[8], w[9], w[10]);
			context._connections.add(new String[]{w[2], vault});
		} else {
			throw new MatrixException("Unknown command");
		}
		return "";
	}

	/**
	 * Does what the server does for a JPO: creates <code>NAME_mxJPO</code> and calls its mxMain.
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param name
	 *            the name of the program
	 * @param args
	 *            its arguments
	 * @return what mxMain returns
	 * @throws MatrixException
	 *             with the message of what the program threw
	 */
	private String executeProgram(Context context, String name, String[] args) throws MatrixException {
		try {
			Class<?> program = Class.forName(name + "_mxJPO");
			Object jpo = program.getConstructor(Context.class, String[].class).newInstance(context, args);
			return (String) program.getMethod("mxMain", Context.class, String[].class).invoke(jpo, context, args);
		} catch (InvocationTargetException e) {
			throw new MatrixException(e.getCause().getMessage());
		} catch (ReflectiveOperationException e) {
			throw new MatrixException("Program " + name + " does not exist");
		}
	}

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param type
	 *            the type of the business object
	 * @param name
	 *            its name
	 * @param revision
	 *            its revision
	 * @return the vault of the business object
	 * @throws MatrixException
	 *             if there is none
	 */
	private String vaultOf(Context context, String type, String name, String revision) throws MatrixException {
		for (String[] businessObject : context._businessObjects) {
			if (businessObject[0].equals(type) && businessObject[2].equals(name) && businessObject[3].equals(revision))
				return businessObject[1];
		}
		throw new MatrixException("Business object " + type + " " + name + " " + revision + " does not exist");
	}

	/**
	 * @param words
	 *            the words of the command
	 * @param shape
	 *            the keywords of a command, null where a value stands
	 * @return true when the words have that shape
	 */
	private static boolean is(String[] words, String... shape) {
		if (words.length != shape.length)
			return false;
		for (int i = 0; i < shape.length; i++) {
			if (null != shape[i] && !shape[i].equalsIgnoreCase(words[i]))
				return false;
		}
		return true;
	}
}
