/*
 * Tests the CfgDynFiltering program through MQL commands. init makes a session from its binaries,
 * run answers TRUE or FALSE for a relationship, print writes the session to standard output, and
 * log sets the level of the shared logger. Sessions outlive a command, so MQLTestCase clears them
 * after each test.
 */
import static org.junit.Assert.assertEquals;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class CfgDynFilteringTest extends MQLTestCase {

	private final Logger _log = Logger.getLogger("CfgDynFiltering");

	@After
	public void resetLevel() {
		// The logger is shared by name across the JVM, so a null level makes it inherit its
		// parent's level again and keeps the FINER level of logSetsTheLevel out of other tests.
		_log.setLevel(null);
	}

	@Test
	public void runAnswersThroughTheSession() {
		result("execute program CfgDynFiltering init F1 binary r1");
		assertEquals("FALSE", result("execute program CfgDynFiltering run F1 o1 r2 o2 true false false false"));
		assertEquals("TRUE", result("execute program CfgDynFiltering run F1 o1 r1 o3 false true false false"));
		assertEquals("TRUE", result("execute program CfgDynFiltering run F1 o1 r9 o4 false false true false"));
		result("execute program CfgDynFiltering print F1");
		// Only o4 is buffered, keyed by the to id, with the from id, the relationship id and the
		// last two flags of that run.
		assertEquals("F1 rootpath [] binary [r1] buffer {o4=[o1, r9, true, false]}\n", output());
		assertEquals("Config Session not found sessionId=F2", error("execute program CfgDynFiltering run F2 o1 r1 o2 true false false false"));
	}

	@Test
	public void logSetsTheLevel() {
		assertEquals("TRUE", result("execute program CfgDynFiltering log FINER"));
		assertEquals(Level.FINER, _log.getLevel());
		result("execute program CfgDynFiltering init F1 binary r1");
		// init itself prints the new session, which holds no root path and an empty buffer.
		assertEquals("F1 rootpath [] binary [r1] buffer {}\n", output());
	}

	@Test
	public void wrongArgumentsFail() {
		assertEquals("Unknown command : bogus", error("execute program CfgDynFiltering bogus"));
		assertEquals("Unexpected binary arg without value ", error("execute program CfgDynFiltering init F1 binary"));
		assertEquals("Arg rootpath already defined", error("execute program CfgDynFiltering init F1 rootpath u1 rootpath u2"));
		assertEquals("Unexpected arg: r1", error("execute program CfgDynFiltering init F1 r1"));
		// The run command is given only four arguments (run F1 o1 r1), and the out-of-bounds
		// message is passed through as the command's error.
		assertEquals("Index 4 out of bounds for length 4", error("execute program CfgDynFiltering run F1 o1 r1"));
	}
}
