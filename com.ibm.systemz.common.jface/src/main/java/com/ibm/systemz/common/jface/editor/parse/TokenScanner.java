package com.ibm.systemz.common.jface.editor.parse;

import com.ibm.systemz.common.editor.parse.IParseController;
import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;
import com.ibm.systemz.common.editor.parse.SectionedPrsStreamUtils;
import com.ibm.systemz.common.jface.editor.parse.ITextStylingHelper;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.ColorManager;

import java.util.Iterator;

import lpg.runtime.AbstractToken;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * A scanner that can be used against any SectionedLPG based parser.
 */
public abstract class TokenScanner implements ITokenScanner {
	
	public final static String copyright = "Licensed Materials - Property of Examplesoft 5724T07 (C) Copyright Examplesoft Ltd. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Ltd."; //$NON-NLS-1$
	
	/**
	 * Null when no parse controller is available or setRange failed; nextToken then returns EOF.
	 */
	private Iterator tokenIterator;
	
	private IStyleRangeToken currentStyleRangeToken;
	
	//Same as current token in most cases but ahead of it while an in-between token is current
	private IStyleRangeToken nextStyleRangeToken;
	
	/**
	 * Shared end marker: it wraps no LPG token, so isEOF is true and getData is null.
	 */
	private IStyleRangeToken EOF;
	
	protected ISourceViewer sourceViewer;
	
	protected ColorManager colorManager;
	
	protected ReconcilingStrategy strategy;
	
	/**
	 * Adapts an LPG token to a JFace token with its own offset and length. A null wrapped token
	 * makes it the EOF marker.
	 */
	public final class LpgRangeToken implements IStyleRangeToken {

		private AbstractToken lpgToken;

		protected TextAttribute retval = null;
		
		public LpgRangeToken(AbstractToken lpgToken) {
			super();
			this.lpgToken = lpgToken;
		}

		public Object getData() {
			// The attribute is computed on first use and cached. Later style changes do not affect
			// an instance that has already been asked.
			if (retval==null && lpgToken!=null) {
				retval = TokenScanner.this.getTextAttribute(TokenScanner.this.getTextStyle(lpgToken));
			}
			return retval;
		}

		public boolean isEOF() {
			if (lpgToken==null || TokenScanner.this.isKindEOF(lpgToken.getKind())) {
				return true;
			} else {
				return false;
			}
		}

		public boolean isOther() {
			if (!isEOF() && !isWhitespace() && !isUndefined()) {
				return true;
			} else {
				return false;
			}
		}

		public boolean isUndefined() {
			// Only InBetweenToken reports undefined, so isOther is true for every non-EOF,
			// non-whitespace LPG token.
			return false; 
		}

		public boolean isWhitespace() {
			if (lpgToken!=null && TokenScanner.this.isKindWhitespace(lpgToken.getKind())) {
				return true;
			} else {
				return false;
			}
		}
		
		public int getOffset()
		{
			return lpgToken.getStartOffset();
		}
		
		public int getLength() {
			// LPG end offsets are inclusive: start 10 and end 14 give length 5.
			return ((lpgToken.getEndOffset() - lpgToken.getStartOffset()) + 1);
		}
	}
	
	/*
	 * IToken for the undefined space between appropriate tokens
	 * (i.e. for the "gaps" in the coloring)
	 * 
	 * Unfortunately had to create a new class so that a null 
	 * textAttribute can be set as its data
	 */
	public final class InBetweenToken implements IStyleRangeToken {

		int offset;
		int length;
		public InBetweenToken(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}

		public Object getData() {
			return null;
		}

		public boolean isEOF() {
			return false;
		}

		public boolean isOther() {
			return false;
		}

		/**
		 *  All instances of this class represent undefined areas 
		 */
		public boolean isUndefined() {
			return true;
		}

		public boolean isWhitespace() {
			return false;
		}
		
		public int getLength() {
			return length;
		}

		public int getOffset() {
			return offset;
		}
	}
	
	/**
	 * the start offset of the dirty region we reset this variable in setRange()
	 * using offset
	 */
	private int startOfCurrentRange = -1;
	
	/**
	 * the end offset of the dirty region
	 * we reset this variable in setRange()
	 * using offset+length
	 */
	private int endOfCurrentRange = -1;
	
	/**
	 * the end offset of the previously returned token
	 * we reset this variable in setRange()
	 */
	private int lastTokenEndOffset = -1;
	
	/**
	 * Default Constructor for scanners that only need reconciler to initialize
	 * @param reconciler reconciler providing the reconciling strategy, may be null
	 * @param colorManager color manager used to create text attributes
	 * @param sourceViewer the source viewer
	 */
	public TokenScanner(IReconciler reconciler, ColorManager colorManager, ISourceViewer sourceViewer){
		if (reconciler != null) {
			this.strategy = (ReconcilingStrategy)reconciler.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
		}
		this.sourceViewer = sourceViewer;
		this.colorManager = colorManager;
		EOF = new LpgRangeToken(null);
	}
	
	/**
	 * @return the length of the current token
	 */
	public final int getTokenLength() {
		// Valid only after nextToken has been called since the last setRange; before that the
		// current token is null.
		return this.currentStyleRangeToken.getLength();
	}

	/**
	 * @return the offset of the current token
	 */
	public final int getTokenOffset() {
		return this.currentStyleRangeToken.getOffset();
	}

	/**
	 * Gets the next token
	 */
	public final IToken nextToken() {
		// When a gap was returned last, the token read ahead while building it is returned now,
		// without advancing the iterator.
		if (currentStyleRangeToken instanceof InBetweenToken) {
			currentStyleRangeToken = nextStyleRangeToken;
		} else {
			if (tokenIterator != null && tokenIterator.hasNext()) {
				Object token = tokenIterator.next();
				// A token starting beyond the damaged range ends the scan with EOF. The rest of
				// the iterator is left unread.
				if (token instanceof AbstractToken && ((AbstractToken) token).getStartOffset() <= endOfCurrentRange) {
					if (((AbstractToken) token).getStartOffset() <= lastTokenEndOffset) {
						//token is out of order - skip over it - all we need to do is get a token that
						//doesn't overlap with the previous tokens start and ending offset
						Tracer.trace(TokenScanner.class, 3, "nextToken() TOKEN OUT OF ORDER: " + token.toString());
						// Skips every token that starts at or before the end of the last accepted
						// token. If the iterator runs out, EOF follows.
						while (token != null && ((AbstractToken)token).getStartOffset() <= lastTokenEndOffset) {
							token = tokenIterator.hasNext() ? tokenIterator.next() : null;
						}
						//set the last token end offset to the end offset of this valid token
						if (token != null) {
							lastTokenEndOffset = ((AbstractToken)token).getEndOffset();
						}
					} else {
						//set the last token end offset to the end offset of this valid token
						lastTokenEndOffset = ((AbstractToken)token).getEndOffset();
					}
					if (token != null) {
						// The first token starts after the range start, so the leading text is
						// returned as a gap first. Range 100 and token at 108 give a gap at 100
						// with length 8.
						if (currentStyleRangeToken == null && ((AbstractToken)token).getStartOffset() > startOfCurrentRange) {
							nextStyleRangeToken = new LpgRangeToken((AbstractToken)token);
							currentStyleRangeToken = new InBetweenToken(startOfCurrentRange, nextStyleRangeToken.getOffset() - startOfCurrentRange);
						} else {
							nextStyleRangeToken = new LpgRangeToken((AbstractToken)token);
							if (currentStyleRangeToken == null) {
								currentStyleRangeToken = nextStyleRangeToken;
							} else {
								int currentEnd = currentStyleRangeToken.getOffset() + currentStyleRangeToken.getLength();
								int nextStart = nextStyleRangeToken.getOffset();
				
								// A gap is emitted only when both neighbours carry equal
								// attributes. Otherwise the next token follows directly. Current
								// 15+5 and next at 23 give a gap at 20 with length 3.
								if (currentEnd < nextStart && currentStyleRangeToken.getData().equals(nextStyleRangeToken.getData())) {
									currentStyleRangeToken = new InBetweenToken(currentEnd, nextStyleRangeToken.getOffset() - currentEnd);
								} else {
									currentStyleRangeToken = nextStyleRangeToken;
								}
							}
						}
					} else {
						currentStyleRangeToken = EOF;
					}
				} else {
					currentStyleRangeToken = EOF;
				}
			} else {
				currentStyleRangeToken = EOF;
			}
		}
		return currentStyleRangeToken;
	}

	/**
	 * resets the token scanner - this is the first method called by the control
	 * presenter
	 */
	public void setRange(IDocument document, int offset, int length) {
		Tracer.trace(TokenScanner.class, 3, "setRange() offset:" + offset + " length" + length);
		try {
			// The iterator is fetched before the state is reset. If it throws, the iterator is
			// nulled and the next call yields EOF.
			tokenIterator = getTokenIterator(new Region(offset, length));
			currentStyleRangeToken  = null;
			nextStyleRangeToken = null;
			startOfCurrentRange = offset;
			// The comparison in nextToken uses <=, so a token starting exactly at offset+length is
			// still taken.
			endOfCurrentRange = offset + length;
			// -1 keeps a first token at offset 0 from being treated as out of order.
			lastTokenEndOffset = -1;
		} catch (IndexOutOfBoundsException ioobex) {
			//This is because the offset is out of range.
			tokenIterator = null;
		} catch (Exception ex) {
			Tracer.trace(TokenScanner.class, 3, "setRange() offset:" + offset + " length" + length);
			ex.printStackTrace();
			tokenIterator = null;
		}
	}

	/**
	 * Returns null when there is no strategy or parse controller. Callers treat null as no tokens.
	 */
	protected Iterator getTokenIterator(Region region) throws IndexOutOfBoundsException {
		if (strategy == null) {
			return null;
		}
		IParseController controller = strategy.getParseController();
		if (controller == null) {
			return null;
		}
		// Sectioned controllers iterate only the sub-stream that matches the edited resource.
		if (controller instanceof SectionedParseController<?> && strategy.getEditResource() != null) {
			SectionedPrsStream<?> prsStream = SectionedPrsStreamUtils.getMatchingSubStream((SectionedParseController<?>)controller, strategy.getEditResource());
			return ((SectionedParseController<?>)controller).getTokenIterator(region, prsStream);
		} else {
			return controller.getTokenIterator(region);
		}
	}

	/**
	 * Convenience method to create a TextAttribute from colors and style flags.
	 * 
	 * @return new TextAttribute instance
	 */
	protected final TextAttribute createTextAttribute(RGB foreground, RGB background, boolean underline, boolean strikethrough, boolean italic, boolean bold) {
		TextAttribute retval = null;
		int textAttributeStyle = 0;
		if (underline) {
			textAttributeStyle = textAttributeStyle | TextAttribute.UNDERLINE;
		}
		if (strikethrough) {
			textAttributeStyle = textAttributeStyle | TextAttribute.STRIKETHROUGH;
		}
		if (italic) {
			textAttributeStyle = textAttributeStyle | SWT.ITALIC;
		}
		if (bold) {
			textAttributeStyle = textAttributeStyle | SWT.BOLD;
		}
		retval = new TextAttribute(colorManager.getColor(foreground), colorManager.getColor(background), textAttributeStyle);
		return retval;
	}
	
	/**
	 * Loop over each style and set stylistic information into
	 * a TextAttribute object.
	 * @param style canonical style name
	 * @param styles style names to match against
	 * @param colors style foreground colors
	 * @param underlines style underlining parameters
	 * @param strikethroughs style strikethrough parameters
	 * @param italics style italic parameters
	 * @param bolds style bold parameters
	 * @param background background color
	 * @return new TextAttribute instance
	 */
	public TextAttribute previewTextAttribute(String style, String[] styles, RGB[] colors, boolean[] underlines, boolean[] strikethroughs, boolean[] italics, boolean[] bolds, RGB background) {
		// The arrays are parallel, indexed like styles. The first matching name wins; an unknown
		// style returns null.
		for (int i = 0; i < styles.length; i++) {
			if (styles[i].equals(style)) {
				int flourishes = 0;
				if (underlines[i]) {
					flourishes |= TextAttribute.UNDERLINE;
				}
				if (strikethroughs[i]) {
					flourishes |= TextAttribute.STRIKETHROUGH;
				}
				if (italics[i]) {
					flourishes |= SWT.ITALIC;
				}
				if (bolds[i]) {
					flourishes |= SWT.BOLD;
				}

				return new TextAttribute(colorManager.getColor(colors[i]), colorManager.getColor(background), flourishes);
			}
		}
		return null;
	}
	
	public ITextStylingHelper getColoringHelper() {
		return (this.strategy != null) ? this.strategy.getColoringHelper() : null;
	}
	
	public ISourceViewer getSourceViewer() {
		return this.sourceViewer;
	}
	
	public abstract void loadTextAttributes();
	
	public abstract TextAttribute getTextAttribute(int textStyle);
	
	public abstract int getTextStyle(AbstractToken lpgToken);
	
	public abstract boolean isKindEOF(int kind);

	public abstract boolean isKindWhitespace(int kind);

	public abstract void previewTextAttributes(String[] styles, RGB[] colors, boolean[] underlines, boolean[] strikethroughs, boolean[] italics, boolean[] bolds);
	
	/**
	 * Adds position to IToken so getTokenOffset and getTokenLength can read it from whichever
	 * token is current.
	 */
	public interface IStyleRangeToken extends IToken {
		int getOffset();
		
		int getLength();
	}
	
}
