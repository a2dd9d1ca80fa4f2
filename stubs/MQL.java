// Stand-in for the ENOVIA server's MQL console, which can't be had here: the start of the program.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Reads MQL commands from standard input, one a line, and prints what each answers.
 */
public class MQL {

	/**
	 * @param args
	 *            unused
	 * @throws IOException
	 *             if standard input can't be read
	 */
	public static void main(String[] args) throws IOException {
		Context context = new Context();
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); null != line; line = in.readLine()) {
			if (!mql.executeCommand(context, line, new String[0]))
				System.out.println("Error: " + mql.getError());
			else if (!mql.getResult().isEmpty())
				System.out.println(mql.getResult());
		}
	}
}
