/*
 * Stand-in for com.ibm.systemz.common.editor.symboltable.ISymbol (IBM's z/OS editor base, not available here),
 * written from its caller: AbstractTextHover (history of the symbols shown, labelled by getDecl or getName).
 */
package com.ibm.systemz.common.editor.symboltable;

import lpg.runtime.IAst;

/**
 * A named symbol of a language's symbol table.
 */
public interface ISymbol {

	/**
	 * @return the node that declares the symbol, or null
	 */
	public IAst getDecl();

	/**
	 * @return the name of the symbol
	 */
	public String getName();
}
