// Stand-in for the ENOVIA server's configuration engine (com.dassault_systemes.vplm.config), which can't be had here.
package com.dassault_systemes.vplm.config.utilities;

import java.util.List;

import matrix.db.Context;

/**
 * Builds the where clause of a configuration filter.
 */
public class FilterWhereClauseBuilder {

	/**
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param filterName
	 *            the filter name
	 * @param configurationMatrix
	 *            the binaries
	 * @param isThereAtLeastOneStaticMapping
	 *            true when the database holds a static mapping
	 * @param isThereAtLeastOneCompositionMatrixExists
	 *            true when the database holds a composition matrix
	 * @param mode
	 *            <code>default</code>, or a clause that a relationship must meet too
	 * @return the where clause, keeping a relationship when CfgDynFiltering run answers TRUE for it
	 */
	public static String buildFilterWhereClause(Context context, String filterName, List<String> configurationMatrix, boolean isThereAtLeastOneStaticMapping, boolean isThereAtLeastOneCompositionMatrixExists, String mode) {
		String whereClause = "program[CfgDynFiltering run %filterId% from.id id to.id attribute[HasConfigEffectivity] attribute[HasInterfaceEffectivity] "
				+ (isThereAtLeastOneStaticMapping ? "attribute[HasStaticMapping]" : "false") + " "
				+ (isThereAtLeastOneCompositionMatrixExists ? "to.attribute[HasConfigContext]" : "false") + "] == TRUE";
		return "default".equals(mode) ? whereClause : "(" + mode + ") && " + whereClause;
	}
}
