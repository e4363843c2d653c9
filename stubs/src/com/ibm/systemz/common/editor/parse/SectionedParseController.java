/*
 * Stand-in for com.ibm.systemz.common.editor.parse.SectionedParseController (IBM's z/OS editor base, not
 * available here), written from its callers: ReconcilingStrategy, Reconciler, TokenScanner,
 * CommonSourceViewerConfiguration, CommonProjectionViewer, CommonMergeViewer, CommonTextEditor, the Preprocessor*
 * actions and the Find*Copybook* quick fixes. A language subclasses it with its lexing rules and its parser.
 */
package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.editor.symboltable.IMessageHandlerExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lpg.runtime.IMessageHandler;
import lpg.runtime.IToken;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.IAnnotationModel;

/**
 * Parse controller of a language whose source files include other files (copy/include statements): the text is
 * lexed by {@link #lex} into a {@link SectionedPrsStream}, each included file into a section of its own, and the
 * tokens are parsed by {@link #parseTokens}. Problems go to the {@link MessageHandler} given to
 * {@link #initialize}; those of a section are placed on its copy/include statement.
 * 
 * @param <A> the type of the AST a parse gives
 */
public abstract class SectionedParseController<A> extends BaseParseController<A> {

	/** Error code of a copy/include statement whose file is not found; the error info holds the name. */
	public static final int COPY_INCLUDE_NOT_FOUND_CODE = 100;

	/** Error code of a copy/include statement that includes a file including it; the error info holds the name. */
	public static final int COPY_INCLUDE_RECURSIVE_CODE = 101;

	private static final String MESSAGE_GROUP = "com.ibm.systemz.common.editor.parse"; //$NON-NLS-1$

	private static final QualifiedName LEXED_INCLUDE_FILES = new QualifiedName("com.ibm.systemz.editor", "LEXED_INCLUDE_FILES"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The source code page, or null. */
	String codepage;

	/** Characters that take no bytes in the code page, or null. */
	char[] charactersToIgnore;

	private SectionedLexer<A> lexer;

	volatile SectionedPrsStream<A> lastGoodLexResults;

	private final Map<String, char[]> copyIncludes = new ConcurrentHashMap<String, char[]>();

	private final List<DocumentEvent> queuedEvents = new ArrayList<DocumentEvent>();

	private boolean incremental = true;

	private int marginR = 73;

	private IResource parseResource;

	/**
	 * Makes the tokens and adjuncts of a section with {@link SectionedPrsStream#makeToken},
	 * {@link SectionedPrsStream#makeAdjunct} and, for a copy/include statement,
	 * {@link SectionedPrsStream#makeCopyInclude}. Token 0 is already made (it stands before the first token).
	 * Lexical problems go to {@code stream.getILexStream().reportLexicalError}.
	 * 
	 * @param stream the section; its characters are {@code stream.getInputChars()}
	 * @param monitor the monitor that can cancel the lex
	 */
	protected abstract void lex(SectionedPrsStream<A> stream, IProgressMonitor monitor);

	/**
	 * Parses the tokens of the source file and of its sections ({@link SectionedPrsStream#getSections}).
	 * Problems go to {@code stream.reportError} (of the stream the tokens belong to).
	 * 
	 * @param stream the stream of the source file
	 * @param monitor the monitor that can cancel the parse
	 * @return the AST
	 */
	protected abstract A parseTokens(SectionedPrsStream<A> stream, IProgressMonitor monitor);

	/**
	 * Finds the file a copy/include statement includes: here a file of the including file's folder whose name,
	 * with or without its extension, is the given name (any case).
	 * 
	 * @param name the name in the statement
	 * @param includingStream the stream of the statement
	 * @return the file, or null when it is not found
	 */
	protected IFile findCopyInclude(String name, SectionedPrsStream<A> includingStream) {
		if (includingStream.getFileName() == null) {
			return null;
		}
		IContainer folder = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(includingStream.getFileName())).getParent();
		try {
			for (IResource member : folder.members()) {
				if (member instanceof IFile && (member.getName().equalsIgnoreCase(name)
						|| member.getFullPath().removeFileExtension().lastSegment().equalsIgnoreCase(name))) {
					return (IFile) member;
				}
			}
		} catch (CoreException e) {
			// the folder is gone: the file is not found
		}
		return null;
	}

	/**
	 * @param file an included file
	 * @return its characters, read once and kept until its section is refreshed, or null when it can't be read
	 */
	char[] readCopyInclude(IFile file) {
		String key = file.getFullPath().toString();
		char[] chars = copyIncludes.get(key);
		if (chars == null) {
			StringWriter text = new StringWriter();
			try (InputStream in = file.getContents(); Reader reader = new InputStreamReader(in, file.getCharset())) {
				reader.transferTo(text);
			} catch (CoreException | IOException e) {
				return null;
			}
			chars = text.toString().toCharArray();
			copyIncludes.put(key, chars);
		}
		return chars;
	}

	/**
	 * Has a section's file, and those of its sections, read again at the next lex.
	 * 
	 * @param section a section, or null
	 */
	void forgetSection(SectionedPrsStream<A> section) {
		if (section != null) {
			copyIncludes.remove(section.getFileName());
			forEachSection(section, s -> copyIncludes.remove(s.getFileName()));
		}
	}

	private void forEachSection(SectionedPrsStream<A> stream, Consumer<SectionedPrsStream<A>> action) {
		for (SectionedPrsStream<A> section : stream.getSections().values()) {
			action.accept(section);
			forEachSection(section, action);
		}
	}

	@Override
	public void initialize(IPath filePath, IProject project, MessageHandler handler) {
		super.initialize(filePath, project, handler);
		lexer = new SectionedLexer<A>(this);
	}

	@Override
	public SectionedLexer<A> getLexer() {
		return lexer;
	}

	public Object parse(String input, IProgressMonitor monitor) {
		refreshQueuedSections();
		messageHandler.startMessageGroup(MESSAGE_GROUP);
		if (messageHandler instanceof IMessageHandlerExtension) {
			((IMessageHandlerExtension) messageHandler).clearMessageGroup(MESSAGE_GROUP);
		} else {
			messageHandler.clearMessages();
		}
		IMessageHandler handler = messageHandler instanceof IMessageHandler ? (IMessageHandler) messageHandler
				: (code, location, errorLocation, file, info) -> messageHandler.handleSimpleMessage(String.join(" ", info), //$NON-NLS-1$
						location[0], location[0] + location[1] - 1, location[3], location[5], location[2], location[4]);
		SectionedPrsStream<A> stream = lexer.lex(input.toCharArray(), filePath == null ? null : filePath.toString(), handler, monitor);
		if (!monitor.isCanceled()) {
			lastGoodLexResults = stream;
			recordIncludes(stream);
			A ast = parseTokens(stream, monitor);
			if (!monitor.isCanceled()) {
				currentAst = ast;
				messageHandler.endMessageGroup();
				return currentAst;
			}
		}
		if (messageHandler instanceof IMessageHandlerExtension) {
			((IMessageHandlerExtension) messageHandler).resetMessageGroup();
		}
		return currentAst;
	}

	private void refreshQueuedSections() {
		List<DocumentEvent> events;
		synchronized (queuedEvents) {
			events = new ArrayList<DocumentEvent>(queuedEvents);
			queuedEvents.clear();
			if (!incremental) {
				copyIncludes.clear();
				incremental = true;
			}
		}
		SectionedPrsStream<A> last = lastGoodLexResults;
		for (int i = 0; last != null && i < events.size(); i++) {
			DocumentEvent event = events.get(i);
			for (Map.Entry<IToken, SectionedPrsStream<A>> section : last.getSections().entrySet()) {
				if (section.getKey().getStartOffset() <= event.getOffset() + event.getLength()
						&& section.getKey().getEndOffset() >= event.getOffset()) {
					forgetSection(section.getValue());
				}
			}
		}
	}

	private void recordIncludes(SectionedPrsStream<A> stream) {
		if (parseResource != null) {
			Set<String> fileNames = new LinkedHashSet<String>();
			forEachSection(stream, s -> fileNames.add(s.getFileName()));
			try {
				parseResource.setSessionProperty(LEXED_INCLUDE_FILES, String.join(",", fileNames)); //$NON-NLS-1$
			} catch (CoreException e) {
				// the resource is gone: nothing to record
			}
		}
	}

	/**
	 * Queues a change of the text: the copy/include statements it touches have their files read again at the
	 * next parse.
	 * 
	 * @param event the change
	 */
	public void queueDocumentEvent(DocumentEvent event) {
		synchronized (queuedEvents) {
			queuedEvents.add(event);
		}
	}

	/**
	 * @param incremental false to have the next parse read every included file again
	 */
	public void setIncrementalTemporary(boolean incremental) {
		synchronized (queuedEvents) {
			this.incremental = incremental;
		}
	}

	/**
	 * @return the stream of the last lex that was not cancelled, or null
	 */
	public SectionedPrsStream<A> getLastGoodLexResults() {
		return lastGoodLexResults;
	}

	public Iterator<IToken> getTokenIterator(IRegion region) {
		return getTokenIterator(region, lastGoodLexResults);
	}

	/**
	 * @param region a region of the stream's text
	 * @param stream a stream of the last lex, or null when the file is not in it
	 * @return the tokens and adjuncts of the stream that overlap the region, in text order (none without a stream)
	 */
	public Iterator<IToken> getTokenIterator(IRegion region, SectionedPrsStream<?> stream) {
		SectionedPrsStream<?> tokens = stream;
		List<IToken> overlapping = new ArrayList<IToken>();
		if (tokens != null) {
			for (List<?> list : Arrays.asList(tokens.getTokens(), tokens.getAdjuncts())) {
				for (Object o : list) {
					IToken token = (IToken) o;
					if (token.getStartOffset() < region.getOffset() + region.getLength() && token.getEndOffset() >= region.getOffset()) {
						overlapping.add(token);
					}
				}
			}
			overlapping.sort((t1, t2) -> t1.getStartOffset() - t2.getStartOffset());
		}
		return overlapping.iterator();
	}

	/**
	 * Forgets the messages kept by the sections of the last lex.
	 */
	public void clearSubSectionMessages() {
		SectionedPrsStream<A> last = lastGoodLexResults;
		if (last != null) {
			forEachSection(last, s -> ((SubSectionMessageHandler) s.getMessageHandler()).clearMessages());
		}
	}

	/**
	 * @param codepage the source code page (e.g. "IBM-037")
	 * @param charactersToIgnore characters that take no bytes in it, or null
	 */
	public void setSourceCodepage(String codepage, char[] charactersToIgnore) {
		this.codepage = codepage;
		this.charactersToIgnore = charactersToIgnore;
	}

	/**
	 * @return a new encoding cache of the source code page, or null without a code page
	 */
	public CharsetEncoding cloneCharsetEncodingCache() {
		return codepage == null ? null : new CharsetEncoding(codepage, charactersToIgnore);
	}

	/**
	 * @param marginR the first column (1-based) past the code area, 73 for code up to column 72
	 */
	public void setMarginR(int marginR) {
		this.marginR = marginR;
	}

	/**
	 * @return the first column (1-based) past the code area
	 */
	public int getMarginR() {
		return marginR;
	}

	/**
	 * @param smartLogical whether the text is bidirectional in smart logical order
	 */
	public void setSmartLogical(boolean smartLogical) {
		// bidi is off here: the lexer reads the text in its order
	}

	/**
	 * @param resource the file that is parsed; the workspace paths of its lexed included files are kept in its
	 *            session property com.ibm.systemz.editor.LEXED_INCLUDE_FILES
	 */
	public void setParseResource(IResource resource) {
		this.parseResource = resource;
	}

	/**
	 * @return the file that is parsed, or null
	 */
	public IResource getParseResource() {
		return parseResource;
	}

	/**
	 * @param map the preprocessor's marker replacements of the parse resource
	 */
	public void setPreparseMarkerReplaceMap(Map<?, ?> map) {
		// no z/OS preprocessor runs here, so no marker is replaced
	}

	/**
	 * @param annotationModel the annotation model of the edited document
	 */
	public void setAnnotationModel(IAnnotationModel annotationModel) {
		// problems reach the annotation model through the message handler
	}
}
