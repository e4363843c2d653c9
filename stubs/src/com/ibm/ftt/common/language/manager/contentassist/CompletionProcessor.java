/*
 * Stand-in for com.ibm.ftt.common.language.manager.contentassist.CompletionProcessor (IBM's language manager, not
 * available here), written from its caller: IEditorSupport.createCobolCompletionProcessor, which only names it.
 */
package com.ibm.ftt.common.language.manager.contentassist;

/**
 * A language manager's content assist processor for a file.
 */
public class CompletionProcessor {
}
