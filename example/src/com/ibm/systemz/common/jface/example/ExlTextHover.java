package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.AbstractTextHover;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;
import com.ibm.systemz.common.jface.quickfix.QuickFixableAnnotation;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * The problem hover of the EXL editor: the text of the problem annotation under the mouse, with links to its
 * quick fixes; also shown by the information presenter (F2).
 */
public class ExlTextHover extends AbstractTextHover {

	/**
	 * @param configuration the configuration giving the quick fixes
	 * @param viewer the editor's viewer
	 * @param contentType the content type hovered
	 */
	public ExlTextHover(SourceViewerConfiguration configuration, ISourceViewer viewer, String contentType) {
		super(configuration, viewer, contentType);
	}

	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		Position position = SourceViewerUtil.findAnnotationPositionAtOffset(viewer, offset, PROBLEM_ANNOTATION_IDS);
		return position == null ? null : new Region(position.getOffset(), position.getLength());
	}

	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		return SourceViewerUtil.findAnnotationAtMatchingRegion(viewer, hoverRegion, PROBLEM_ANNOTATION_IDS);
	}

	@Deprecated
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		return convertInfoObjectToInfoText(getHoverInfo2(textViewer, hoverRegion));
	}

	@Override
	protected String convertInfoObjectToInfoText(Object info) {
		if (info instanceof QuickFixableAnnotation) {
			return convertQuickFixableAnnotationToInfoText((QuickFixableAnnotation) info);
		}
		return info instanceof Annotation ? ((Annotation) info).getText() : null;
	}

	/**
	 * A problem hover has no actions of its own: the base adds the annotation preferences action.
	 */
	@Override
	protected void contributeToolBarActions(ToolBarManager toolBarManager, Object info) {
	}
}
