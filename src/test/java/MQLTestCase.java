import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Runs MQL commands on a fresh Context, as the server does, and catches what the JPOs print.
 */
public abstract class MQLTestCase {

	/**
	 * JUnit builds a new instance per test, so each test gets an empty in-memory database.
	 */
	private final Context _context = new Context();

	private final MQLCommand _mql = new MQLCommand();

	private final ByteArrayOutputStream _out = new ByteArrayOutputStream();

	private PrintStream _stdout;

	@Before
	public void setUp() {
		// Kept so tearDown can restore the real standard output.
		_stdout = System.out;
		System.setOut(new PrintStream(_out, true));
		_mql.open(_context);
	}

	@After
	public void tearDown() {
		System.setOut(_stdout);
		// The sessions live in a static map that outlives the Context, so each test must clear it.
		CfgDynFiltering_mxJPO._mapSessions.clear();
	}

	/**
	 * @param command
	 *            an MQL command that must succeed
	 * @param args
	 *            its arguments
	 * @return its result
	 */
	protected String result(String command, String... args) {
		// A failing assertion shows the MQL error.
		assertTrue(_mql.getError(), _mql.executeCommand(_context, command, args));
		return _mql.getResult();
	}

	/**
	 * @param command
	 *            an MQL command that must fail
	 * @return its error
	 */
	protected String error(String command) {
		// An unexpected success shows its result.
		assertFalse(_mql.getResult(), _mql.executeCommand(_context, command, new String[0]));
		return _mql.getError();
	}

	/**
	 * @return what was printed since the last call
	 */
	protected String output() {
		String printed = _out.toString();
		_out.reset();
		return printed;
	}
}
