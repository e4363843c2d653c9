/*
 * Stand-in for com.ibm.systemz.common.editor.parse.SectionedPrsStream (IBM's z/OS editor base, not available
 * here), written from its callers: Reconciler (getSectionAdjuncts, queueSectionForRefresh, getCopyIncludeAdjuncts),
 * AbstractAnnotationAndMarkerManager (getParent, getMessageHandler, getFileName), AbstractSourceViewerHover
 * (getILexStream, getInputChars, getFileName) and TokenScanner.
 */
package com.ibm.systemz.common.editor.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lpg.runtime.IToken;
import lpg.runtime.PrsStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;

/**
 * The tokens of one section: a source file, or a file a copy/include statement of its parent includes.
 * A copy/include statement is an adjunct; the included file's own stream is its section.
 * 
 * @param <A> the type of the AST the controller's parse gives
 */
public class SectionedPrsStream<A> extends PrsStream {

	private final SectionedParseController<A> controller;

	private final SectionedPrsStream<A> parent;

	/** The copy/include statements (adjuncts) and the names they include, in text order. */
	final Map<IToken, String> copyIncludes = new LinkedHashMap<IToken, String>();

	/** The copy/include statements whose file was lexed, and its stream. */
	final Map<IToken, SectionedPrsStream<A>> sections = new LinkedHashMap<IToken, SectionedPrsStream<A>>();

	/**
	 * @param controller the controller that lexes the stream
	 * @param lexStream the characters of the section
	 * @param parent the including stream, or null for the source file
	 */
	public SectionedPrsStream(SectionedParseController<A> controller, SectionedLpgLexStream lexStream, SectionedPrsStream<A> parent) {
		super(lexStream);
		this.controller = controller;
		this.parent = parent;
	}

	/**
	 * @return the including stream, or null for the source file
	 */
	public SectionedPrsStream<A> getParent() {
		return parent;
	}

	/**
	 * Makes an adjunct for a copy/include statement; its file is lexed as a section after this stream.
	 * 
	 * @param startOffset the start offset of the statement
	 * @param endOffset the end offset (inclusive) of the statement
	 * @param kind the token kind of the statement
	 * @param name the name of the included file
	 */
	public void makeCopyInclude(int startOffset, int endOffset, int kind, String name) {
		makeAdjunct(startOffset, endOffset, kind);
		copyIncludes.put((IToken) getAdjuncts().get(getAdjuncts().size() - 1), name);
	}

	/**
	 * @return the copy/include statements whose file was lexed, each with its section, in text order
	 */
	public Map<IToken, SectionedPrsStream<A>> getSections() {
		return Collections.unmodifiableMap(sections);
	}

	/**
	 * @param location a workspace folder (or file)
	 * @return the copy/include statements whose section, or a section nested in it, is a file under the location
	 */
	public Set<IToken> getSectionAdjuncts(IPath location) {
		Set<IToken> adjuncts = new LinkedHashSet<IToken>();
		for (Map.Entry<IToken, SectionedPrsStream<A>> section : sections.entrySet()) {
			if (location.isPrefixOf(new Path(section.getValue().getFileName()))
					|| !section.getValue().getSectionAdjuncts(location).isEmpty()) {
				adjuncts.add(section.getKey());
			}
		}
		return adjuncts;
	}

	/**
	 * @param name a name of an included file (any case)
	 * @return the copy/include statements that include the name, directly or in a nested section
	 */
	public List<IToken> getCopyIncludeAdjuncts(String name) {
		List<IToken> adjuncts = new ArrayList<IToken>();
		for (Map.Entry<IToken, String> copy : copyIncludes.entrySet()) {
			SectionedPrsStream<A> section = sections.get(copy.getKey());
			if (copy.getValue().equalsIgnoreCase(name) || section != null && !section.getCopyIncludeAdjuncts(name).isEmpty()) {
				adjuncts.add(copy.getKey());
			}
		}
		return adjuncts;
	}

	/**
	 * Has the file of a copy/include statement read and lexed again at the next parse.
	 * 
	 * @param document the document of this stream's text
	 * @param adjunct a copy/include statement of this stream
	 */
	public void queueSectionForRefresh(IDocument document, IToken adjunct) {
		controller.forgetSection(sections.get(adjunct));
		controller.queueDocumentEvent(new DocumentEvent(document, adjunct.getStartOffset(),
				adjunct.getEndOffset() - adjunct.getStartOffset() + 1, adjunct.toString()));
	}
}
