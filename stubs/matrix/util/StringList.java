// Stand-in for the ENOVIA server's kernel API (matrix.util), which can't be had here.
package matrix.util;

import java.util.ArrayList;

/**
 * A list of strings.
 */
public class StringList extends ArrayList<String> {
}
