/*
 * Tests the ConfigFilterFactory program. init adds an MQL filter whose where clause calls
 * CfgDynFiltering run and opens a CfgDynFiltering session with the same id. release deletes both,
 * releaseAll empties the session map, and print, printAll or no command write sessions to standard
 * output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigFilterFactoryTest extends MQLTestCase {

	/**
	 * The clause that init builds, with the filter name F1 as the session id; tests append the two
	 * closing flag words and "] == TRUE".
	 */
	private static final String _RUN = "program[CfgDynFiltering run F1 from.id id to.id attribute[HasConfigEffectivity] attribute[HasInterfaceEffectivity] ";

	@Test
	public void initAddsTheFilterAndItsSession() {
		assertEquals("TRUE", result("execute program ConfigFilterFactory init F1 rootpath u1 binary r1 r3"));
		// With an empty database, both flags are the literal false.
		assertEquals(_RUN + "false false] == TRUE", result("print filter F1"));
		result("execute program CfgDynFiltering print F1");
		assertEquals("F1 rootpath [u1] binary [r1, r3] buffer {}\n", output());
	}

	@Test
	public void initFollowsTheDatabaseModeAndShortForm() {
		// One VPMCfgInstanceConfiguration object and one Model Template connection make both flags
		// become attribute selects in the clause.
		result("add bus VPMCfgInstanceConfiguration M1 A vault vplm");
		result("add bus Model X 1 vault vplm");
		result("add bus Part P 1 vault vplm");
		result("add connection \"Model Template\" from Model X 1 to Part P 1");
		// $1 becomes the mode argument, which is wrapped in parentheses and joined to the clause
		// by &&; the bare r4 is taken as the binary.
		assertEquals("TRUE", result("execute program ConfigFilterFactory init F1 r4 mode $1", "attribute[Released]==TRUE"));
		assertEquals("(attribute[Released]==TRUE) && " + _RUN + "attribute[HasStaticMapping] to.attribute[HasConfigContext]] == TRUE", result("print filter F1"));
		result("execute program CfgDynFiltering print F1");
		assertEquals("F1 rootpath [] binary [r4] buffer {}\n", output());
	}

	@Test
	public void releaseDropsTheFilterAndItsSession() {
		result("execute program ConfigFilterFactory init F1 r1");
		assertEquals("TRUE", result("execute program ConfigFilterFactory release F1"));
		assertEquals("Filter F1 does not exist", error("print filter F1"));
		assertEquals("Config Session not found sessionId=F1", error("execute program CfgDynFiltering print F1"));
		// A second release fails because the filter is already gone.
		assertEquals("Filter F1 does not exist", error("execute program ConfigFilterFactory release F1"));
	}

	@Test
	public void releaseAllDropsEverySession() {
		result("execute program ConfigFilterFactory init F1 r1");
		result("execute program ConfigFilterFactory init F2 r2");
		assertEquals("TRUE", result("execute program ConfigFilterFactory releaseAll"));
		assertTrue(CfgDynFiltering_mxJPO._mapSessions.isEmpty());
	}

	@Test
	public void printPrintAllAndNoArgumentPrintTheSessions() {
		result("execute program ConfigFilterFactory init F1 r1");
		result("execute program ConfigFilterFactory init F2 r2");
		// Discards what the two inits printed.
		output();
		assertEquals("TRUE", result("execute program ConfigFilterFactory print F1"));
		assertEquals("F1 rootpath [] binary [r1] buffer {}\n", output());
		for (String command : new String[]{"execute program ConfigFilterFactory printAll", "execute program ConfigFilterFactory"}) {
			assertEquals("TRUE", result(command));
			String printed = output();
			// The print order of the sessions isn't checked, only that both are present.
			assertTrue(printed, printed.contains("F1 rootpath [] binary [r1] buffer {}\n") && printed.contains("F2 rootpath [] binary [r2] buffer {}\n"));
		}
	}

	@Test
	public void wrongArgumentsFail() {
		assertEquals("Unknown command : bogus", error("execute program ConfigFilterFactory bogus"));
		assertEquals("Unexpected binary arg without value", error("execute program ConfigFilterFactory init F1 binary"));
		assertEquals("Arg rootpath already defined", error("execute program ConfigFilterFactory init F1 rootpath u1 rootpath u2"));
		assertEquals("Unexpected arg: r1", error("execute program ConfigFilterFactory init F1 r1 r2"));
		// release without a filter name reads past its one argument.
		assertEquals("Index 1 out of bounds for length 1", error("execute program ConfigFilterFactory release"));
	}
}
