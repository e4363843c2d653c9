package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.ColorManager;
import com.ibm.systemz.common.jface.editor.parse.TokenScanner;
import com.ibm.systemz.common.jface.preferences.ZSyntaxColoringStyle;

import lpg.runtime.AbstractToken;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours EXL keywords, literals, numbers and comments from the lexer's tokens and adjuncts, in the styles of
 * {@link ExlSyntaxColoringStyles}.
 */
public class ExlTokenScanner extends TokenScanner {

	/** The styles, by index. */
	public static final String[] STYLES = { ExlPreferenceInitializer.PLUGIN_ID + ".keyword", //$NON-NLS-1$
			ExlPreferenceInitializer.PLUGIN_ID + ".literal", //$NON-NLS-1$
			ExlPreferenceInitializer.PLUGIN_ID + ".number", //$NON-NLS-1$
			ExlPreferenceInitializer.PLUGIN_ID + ".comment" }; //$NON-NLS-1$

	private static final int KEYWORD_STYLE = 0, LITERAL_STYLE = 1, NUMBER_STYLE = 2, COMMENT_STYLE = 3, DEFAULT_STYLE = 4;

	private final TextAttribute[] attributes = new TextAttribute[DEFAULT_STYLE + 1];

	/**
	 * @param reconciler the reconciler whose parse controller lexes the document
	 * @param colorManager the editor's colours
	 * @param sourceViewer the viewer coloured
	 */
	public ExlTokenScanner(IReconciler reconciler, ColorManager colorManager, ISourceViewer sourceViewer) {
		super(reconciler, colorManager, sourceViewer);
		loadTextAttributes();
	}

	/**
	 * Takes the colour, underline, strikethrough, italic and bold of each style from the example's preferences.
	 */
	@Override
	public void loadTextAttributes() {
		IPreferenceStore store = ExlPreferenceInitializer.getPreferenceStore();
		ExlSyntaxColoringStyles styles = ExlSyntaxColoringStyles.INSTANCE;
		for (int i = 0; i < STYLES.length; i++) {
			ZSyntaxColoringStyle style = styles.getSyntaxColoringStyle(STYLES[i]);
			attributes[i] = createTextAttribute(PreferenceConverter.getColor(store, styles.getColorPreferenceKey(style)), null,
					store.getBoolean(styles.getUnderlinePreferenceKey(style)), store.getBoolean(styles.getStrikethroughPreferenceKey(style)),
					store.getBoolean(styles.getItalicPreferenceKey(style)), store.getBoolean(styles.getBoldPreferenceKey(style)));
		}
		attributes[DEFAULT_STYLE] = new TextAttribute(null);
	}

	@Override
	public TextAttribute getTextAttribute(int textStyle) {
		return attributes[textStyle];
	}

	@Override
	public int getTextStyle(AbstractToken lpgToken) {
		switch (lpgToken.getKind()) {
		case ExlKinds.KEYWORD:
		case ExlKinds.COPY:
			return KEYWORD_STYLE;
		case ExlKinds.LITERAL:
			return LITERAL_STYLE;
		case ExlKinds.NUMBER:
			return NUMBER_STYLE;
		case ExlKinds.COMMENT:
			return COMMENT_STYLE;
		default:
			return DEFAULT_STYLE;
		}
	}

	@Override
	public boolean isKindEOF(int kind) {
		return kind == ExlKinds.EOF;
	}

	/**
	 * The lexer makes no whitespace tokens.
	 */
	@Override
	public boolean isKindWhitespace(int kind) {
		return false;
	}

	@Override
	public void previewTextAttributes(String[] styles, RGB[] colors, boolean[] underlines, boolean[] strikethroughs,
			boolean[] italics, boolean[] bolds) {
		for (int i = 0; i < STYLES.length; i++) {
			TextAttribute attribute = previewTextAttribute(STYLES[i], styles, colors, underlines, strikethroughs, italics, bolds, null);
			if (attribute != null) {
				attributes[i] = attribute;
			}
		}
	}
}
