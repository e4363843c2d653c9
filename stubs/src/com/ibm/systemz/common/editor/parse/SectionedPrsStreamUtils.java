/*
 * Stand-in for com.ibm.systemz.common.editor.parse.SectionedPrsStreamUtils (IBM's z/OS editor base, not
 * available here), written from its callers Reconciler and TokenScanner (getMatchingSubStream for the edited file).
 */
package com.ibm.systemz.common.editor.parse;

import org.eclipse.core.resources.IResource;

/**
 * Finds streams of a controller's last lex.
 */
public class SectionedPrsStreamUtils {

	/**
	 * @param controller the controller
	 * @param resource a file, or null
	 * @return the stream of the file (the source file's or a section's, at any depth) in the controller's last
	 *         lex, or null
	 */
	public static <A> SectionedPrsStream<A> getMatchingSubStream(SectionedParseController<A> controller, IResource resource) {
		return resource == null ? null : find(controller.getLastGoodLexResults(), resource.getFullPath().toString());
	}

	private static <A> SectionedPrsStream<A> find(SectionedPrsStream<A> stream, String fileName) {
		if (stream == null || fileName.equals(stream.getFileName())) {
			return stream;
		}
		for (SectionedPrsStream<A> section : stream.getSections().values()) {
			SectionedPrsStream<A> found = find(section, fileName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
