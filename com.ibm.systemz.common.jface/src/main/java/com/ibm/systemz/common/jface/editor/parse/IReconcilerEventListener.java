/*
 * Declares numbered reconciliation phase ids and one callback that receives an id; Reconciler
 * passes RECONCILIATION_STARTING, RECONCILIATION_COMPLETE and CANCEL_REQUESTED to its strategy's
 * sendReconcilerEvent.
 */
package com.ibm.systemz.common.jface.editor.parse;

public interface IReconcilerEventListener {

	public final static int RECONCILIATION_STARTING = 1;
	public final static int LEX_BEGINING = 2;
	public final static int LEX_OF_MAIN_RESOURCE_COMPLETE = 3;
	public final static int LEX_OF_ALL_RESOURCES_COMPLETE = 4;
	public final static int RECONCILIATION_COMPLETE = 5;
	public final static int CANCEL_REQUESTED = 6;
	public final static int AST_CACHE_CLEARED = 7;	
	
	
	public void reconcilerEvent(int id);
	
}
