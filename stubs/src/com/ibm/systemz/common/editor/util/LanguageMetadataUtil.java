/*
 * Stand-in for com.ibm.systemz.common.editor.util.LanguageMetadataUtil (IBM's common editor, not available here),
 * written from its caller: AbstractAnnotationAndMarkerManager.captureHighlightRegion.
 */
package com.ibm.systemz.common.editor.util;

import java.util.LinkedList;
import java.util.Set;

import lpg.runtime.IAst;
import lpg.runtime.IToken;

/**
 * Helpers over the lexer's tokens and adjuncts.
 */
public class LanguageMetadataUtil {

	/**
	 * Find the comments that lead an AST node: the adjuncts before its first token, walking back from that token,
	 * taking those of a comment kind, stepping over those of an ignorable kind and stopping at any other.
	 * 
	 * @param node the AST node
	 * @param commentKinds token kinds that are comments
	 * @param ignorableAdjunctKinds token kinds that are whitespace between comments and the node
	 * @return the leading comment adjuncts in document order, possibly empty
	 */
	public static IToken[] findLeadingCommentAdjucnts(IAst node, Set<Integer> commentKinds, Set<Integer> ignorableAdjunctKinds) {
		LinkedList<IToken> comments = new LinkedList<IToken>();
		IToken[] adjuncts = node.getLeftIToken().getPrecedingAdjuncts();
		for (int i = adjuncts.length - 1; i >= 0; i--) {
			int kind = adjuncts[i].getKind();
			if (commentKinds.contains(kind)) {
				comments.addFirst(adjuncts[i]);
			} else if (!ignorableAdjunctKinds.contains(kind)) {
				break;
			}
		}
		return comments.toArray(new IToken[comments.size()]);
	}
}
