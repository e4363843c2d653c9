/*
 * Supplies the copybook hover. getHoverRegion looks up, in the last good lex stream, the section
 * key token covering the offset and returns its range. getStream maps that region back to the
 * section's stream by start offset, so both must read the same parse. getMessages and
 * getChildStreams give the base hover the section's problems and its nested sections, which lead
 * on to their own streams. The hover text is coloured by an EXL configuration whose hovers are the
 * inside ones the base passes in.
 */
package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;
import com.ibm.systemz.common.editor.parse.SubSectionMessageHandler;
import com.ibm.systemz.common.jface.editor.AbstractSourceViewerHover;
import com.ibm.systemz.common.jface.editor.ColorManager;
import com.ibm.systemz.common.jface.editor.CommonSourceViewerConfiguration;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lpg.runtime.IToken;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * The copybook hover of the EXL editor (Shift+hover): the text of the copybook a COPY statement includes,
 * read-only, with its problems; the COPY statements in it lead to their own copybooks.
 */
public class ExlCopybookHover extends AbstractSourceViewerHover {

	/**
	 * Gives access to the reconciler, and through it the parse controller, on every hover request.
	 */
	private final CommonSourceViewerConfiguration configuration;

	/**
	 * @param editorViewer the editor's viewer
	 * @param configuration the editor's configuration, whose reconciler has the last parse
	 */
	public ExlCopybookHover(ISourceViewer editorViewer, CommonSourceViewerConfiguration configuration) {
		super(editorViewer);
		this.configuration = configuration;
	}

	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		SectionedParseController<?> controller = (SectionedParseController<?>) ((ReconcilingStrategy) configuration.getReconciler()
				.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE)).getParseController();
		// With no controller or no good lex results there is no region and no hover.
		SectionedPrsStream<?> stream = controller == null ? null : controller.getLastGoodLexResults();
		if (stream != null) {
			for (IToken copy : stream.getSections().keySet()) {
				// Unlike mark occurrences, the end is inclusive: a key spanning 100 to 103 covers
				// offsets 100 to 103 and yields the region (100, 4).
				if (copy.getStartOffset() <= offset && offset <= copy.getEndOffset()) {
					return new Region(copy.getStartOffset(), copy.getEndOffset() - copy.getStartOffset() + 1);
				}
			}
		}
		return null;
	}

	@Override
	protected SectionedPrsStream getStream(IRegion hoverRegion) {
		SectionedPrsStream<?> stream = ((SectionedParseController<?>) ((ReconcilingStrategy) configuration.getReconciler()
				.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE)).getParseController()).getLastGoodLexResults();
		for (Map.Entry<IToken, ? extends SectionedPrsStream<?>> section : stream.getSections().entrySet()) {
			// Only the start offset is compared; the region was built from the key's start, so the
			// same key matches.
			if (section.getKey().getStartOffset() == hoverRegion.getOffset()) {
				return section.getValue();
			}
		}
		// Null when no key starts at the region, for instance after a newer parse shifted them.
		return null;
	}

	@Override
	protected TreeMap<int[], String[]> getMessages(SectionedPrsStream stream) {
		// Messages exist only with a SubSectionMessageHandler; otherwise an empty map is returned,
		// ordered lexicographically by Arrays::compare like the handler's keys.
		return stream.getMessageHandler() instanceof SubSectionMessageHandler
				? ((SubSectionMessageHandler) stream.getMessageHandler()).getMessages()
				: new TreeMap<int[], String[]>(Arrays::compare);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected HashMap<IRegion, SectionedPrsStream> getChildStreams(SectionedPrsStream stream) {
		HashMap<IRegion, SectionedPrsStream> children = new HashMap<IRegion, SectionedPrsStream>();
		// Each nested section is keyed by its token's region, built exactly as in getHoverRegion,
		// so a hover over a nested key finds its stream.
		for (Map.Entry<IToken, SectionedPrsStream<?>> section : ((Map<IToken, SectionedPrsStream<?>>) stream.getSections()).entrySet()) {
			IToken copy = section.getKey();
			children.put(new Region(copy.getStartOffset(), copy.getEndOffset() - copy.getStartOffset() + 1), section.getValue());
		}
		return children;
	}

	/**
	 * @return null: the hover has no action to open the copybook
	 */
	@Override
	protected IAction getOpenFileAction(ISourceViewer viewer) {
		return null;
	}

	@Override
	protected String getFontID() {
		// The hover shows copybook text in the standard text font.
		return JFaceResources.TEXT_FONT;
	}

	/**
	 * The EXL configuration, with the given hovers showing the problems in the copybook.
	 */
	@Override
	protected CommonSourceViewerConfiguration createSourceHoverViewerConfiguration(ColorManager colorManager,
			InsideTextHover insideHover, InsideAnnotationHover insideAnnotationHover) {
		// The overridden hovers apply to every content type, so hovering inside the copybook shows
		// the problems the base's inside hovers hold.
		return new ExlSourceViewerConfiguration(colorManager) {
			@Override
			public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
				return insideHover;
			}

			@Override
			public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
				return insideAnnotationHover;
			}
		};
	}
}
