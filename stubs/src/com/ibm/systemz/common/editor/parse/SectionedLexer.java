/*
 * Stand-in for com.ibm.systemz.common.editor.parse.SectionedLexer (IBM's z/OS editor base, not available here),
 * written from its caller ReconcilingStrategy (add/removeEventListener on the controller's lexer, and the event
 * types its event method takes).
 */
package com.ibm.systemz.common.editor.parse;

import java.util.Map;

import lpg.runtime.IMessageHandler;
import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;

/**
 * Lexes a source file and, section by section, the files its copy/include statements include, with the rules of
 * its controller ({@link SectionedParseController#lex}); tells its listeners of the stages.
 * 
 * @param <A> the type of the AST the controller's parse gives
 */
public class SectionedLexer<A> {

	private final SectionedParseController<A> controller;

	private final ListenerList<LexerEventListener> listeners = new ListenerList<LexerEventListener>();

	/**
	 * @param controller the controller whose rules lex
	 */
	public SectionedLexer(SectionedParseController<A> controller) {
		this.controller = controller;
	}

	/**
	 * @param listener told of the stages of each lex
	 */
	public void addEventListener(LexerEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * @param listener a listener added before
	 */
	public void removeEventListener(LexerEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Lexes a source file and its copy/include sections.
	 * 
	 * @param input the text of the source file
	 * @param fileName the workspace path of the source file, or null
	 * @param handler the message handler of the source file
	 * @param monitor the monitor that can cancel the lex
	 * @return the stream of the source file
	 */
	public SectionedPrsStream<A> lex(char[] input, String fileName, IMessageHandler handler, IProgressMonitor monitor) {
		SectionedPrsStream<A> stream = lexSection(input, fileName, handler, null, monitor);
		if (!monitor.isCanceled()) {
			controller.lastGoodLexResults = stream; // the file's tokens are there for its listeners
		}
		fireEvent("LEXING_STAGE1_COMPLETE", stream); //$NON-NLS-1$
		lexSections(stream, monitor);
		fireEvent("LEXING_COMPLETE", stream); //$NON-NLS-1$
		return stream;
	}

	private SectionedPrsStream<A> lexSection(char[] input, String fileName, IMessageHandler handler,
			SectionedPrsStream<A> parent, IProgressMonitor monitor) {
		SectionedPrsStream<A> stream = new SectionedPrsStream<A>(controller,
				new SectionedLpgLexStream(input, fileName, controller.codepage, controller.charactersToIgnore), parent);
		stream.setMessageHandler(handler);
		stream.makeToken(0, -1, 0); // token 0 stands before the first token, as in LPG's lexers
		controller.lex(stream, monitor);
		stream.setStreamLength();
		return stream;
	}

	private void lexSections(SectionedPrsStream<A> stream, IProgressMonitor monitor) {
		for (Map.Entry<IToken, String> copy : stream.copyIncludes.entrySet()) {
			if (monitor.isCanceled()) {
				return;
			}
			IToken adjunct = copy.getKey();
			IFile file = controller.findCopyInclude(copy.getValue(), stream);
			char[] input = file == null ? null : controller.readCopyInclude(file);
			int errorCode = input == null ? SectionedParseController.COPY_INCLUDE_NOT_FOUND_CODE
					: isIncludedBy(file.getFullPath().toString(), stream) ? SectionedParseController.COPY_INCLUDE_RECURSIVE_CODE : 0;
			if (errorCode != 0) {
				stream.getILexStream().reportLexicalError(errorCode, adjunct.getStartOffset(), adjunct.getEndOffset(),
						adjunct.getStartOffset(), adjunct.getEndOffset(), new String[] { copy.getValue() });
				continue;
			}
			SectionedPrsStream<A> section = lexSection(input, file.getFullPath().toString(),
					new SubSectionMessageHandler(stream.getMessageHandler(), adjunct), stream, monitor);
			stream.sections.put(adjunct, section);
			lexSections(section, monitor);
		}
	}

	private boolean isIncludedBy(String fileName, SectionedPrsStream<A> stream) {
		for (SectionedPrsStream<A> s = stream; s != null; s = s.getParent()) {
			if (fileName.equals(s.getFileName())) {
				return true;
			}
		}
		return false;
	}

	private void fireEvent(String eventType, Object eventInfo) {
		for (LexerEventListener listener : listeners) {
			listener.event(eventType, eventInfo);
		}
	}
}
