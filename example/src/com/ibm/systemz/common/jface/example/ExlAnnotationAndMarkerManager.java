/*
 * Turns the EXL editor's parse results into folding regions, highlight regions, occurrence
 * annotations and task markers. processAst walks the AST on the calling thread and collects a
 * folding and a highlight position for every node outside statements. It then posts both lists to
 * the display thread, which swaps them into the inherited region lists, updates folding and
 * reloads the outline, unless the manager has been disposed. updateMarkOccurrences swaps the
 * previous occurrence annotations for new ones, and updateResourceMarkers rebuilds the file's task
 * markers from fixed-column comment lines.
 */
package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;
import com.ibm.systemz.common.editor.parse.SectionedPrsStreamUtils;
import com.ibm.systemz.common.jface.editor.parse.AbstractAnnotationAndMarkerManager;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.swt.widgets.Display;

/**
 * Folding and highlight regions for each division and paragraph, occurrences of the name at the caret, and task
 * markers for the task tags of the preferences in comment lines.
 */
public class ExlAnnotationAndMarkerManager extends AbstractAnnotationAndMarkerManager {

	/**
	 * The occurrence annotations last put in the model. replaceAnnotations removes them, so each
	 * update clears exactly the previous set; it starts empty, so the first update removes
	 * nothing.
	 */
	private Annotation[] occurrences = new Annotation[0];

	/**
	 * @param editor the EXL editor
	 * @param strategy its reconciling strategy
	 */
	public ExlAnnotationAndMarkerManager(ExlEditor editor, ReconcilingStrategy strategy) {
		super(editor, strategy);
	}

	/**
	 * Nothing is taken from the lex stream alone: the regions come from the AST.
	 */
	@Override
	public void processLexStream() {
	}

	@Override
	public void processAst() {
		// Before the first parse the program is null, and the empty lists posted below clear every
		// folding and highlight region.
		ExlNode program = ((ExlEditor) editor).getProgram();
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		List<Position> folds = new ArrayList<Position>();
		List<Position> highlights = new ArrayList<Position>();
		if (program != null) {
			collectRegions(program, document, folds, highlights);
		}
		// The inherited region lists and the folding update are touched only on the display
		// thread; the disposed check skips the update once the manager has been disposed.
		Display.getDefault().asyncExec(() -> {
			if (!disposed) {
				foldableRegions.clear();
				foldableRegions.addAll(folds);
				highlightRegions.clear();
				highlightRegions.addAll(highlights);
				updateFoldingRegions();
				((ExlEditor) editor).reloadOutline();
			}
		});
	}

	/**
	 * Recurses only into nodes that are not statements, so a statement and everything nested in it
	 * add no region; each region starts and ends at the same node.
	 */
	private void collectRegions(ExlNode node, IDocument document, List<Position> folds, List<Position> highlights) {
		for (ExlNode child : node.getChildren()) {
			if (child.getKind() != ExlNode.STATEMENT) {
				Position fold = captureFoldingRegion(child, child, document);
				if (fold != null) {
					folds.add(fold);
				}
				Position highlight = captureHighlightRegion(child, child, document, Set.of(ExlKinds.COMMENT), Set.of(ExlKinds.SEQUENCE_NUMBER));
				if (highlight != null) {
					highlights.add(highlight);
				}
				collectRegions(child, document, folds, highlights);
			}
		}
	}

	/**
	 * Marks the names equal (in any case) to the name at the offset.
	 */
	@Override
	protected void updateMarkOccurrences(int offset) {
		SectionedParseController<?> controller = (SectionedParseController<?>) strategy.getParseController();
		Map<Annotation, Position> marks = new HashMap<Annotation, Position>();
		// Takes the sub-stream that matches the edited resource, or else the last good lex
		// results; with neither, marks stays empty and the old occurrences are simply removed.
		SectionedPrsStream<?> stream = controller == null ? null : SectionedPrsStreamUtils.getMatchingSubStream(controller, strategy.getEditResource());
		if (stream == null && controller != null) {
			stream = controller.getLastGoodLexResults();
		}
		if (stream != null) {
			List<IToken> names = new ArrayList<IToken>();
			String name = null;
			for (Object o : stream.getTokens()) {
				IToken token = (IToken) o;
				if (token.getKind() == ExlKinds.IDENTIFIER) {
					names.add(token);
					// The end test allows one past the last character, so a caret just after a
					// name still selects it: a token spanning 10 to 14 matches offsets 10 through
					// 15. If two adjacent names both match, the later one wins.
					if (token.getStartOffset() <= offset && offset <= token.getEndOffset() + 1) {
						name = token.toString();
					}
				}
			}
			for (IToken token : names) {
				// With no name at the caret, name is null and equalsIgnoreCase returns false, so
				// nothing is marked.
				if (token.toString().equalsIgnoreCase(name)) {
					marks.put(new Annotation(OCCURRENCE_ANNOTATION, false, name),
							new Position(token.getStartOffset(), token.getEndOffset() - token.getStartOffset() + 1));
				}
			}
		}
		((IAnnotationModelExtension) editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput())).replaceAnnotations(occurrences, marks);
		// Saved so that the next call removes exactly these annotations.
		occurrences = marks.keySet().toArray(new Annotation[marks.size()]);
	}

	/**
	 * Replaces the task markers of the file by one for each comment line holding a task tag, with the tag's priority.
	 */
	@Override
	protected void updateResourceMarkers(IResource resource, String text) {
		Map<Integer, String[]> tasks = new HashMap<Integer, String[]>();
		// The entries are read in pairs, a tag and then its priority; the loop below steps by two
		// and stops at t + 1 < length, so with five entries the pairs are 0–1 and 2–3 and the
		// fifth is ignored.
		String[] tags = ExlPreferenceInitializer.getPreferenceStore().getString(ExlPreferenceInitializer.TASK_TAGS).split(","); //$NON-NLS-1$
		boolean caseSensitive = ExlPreferenceInitializer.getPreferenceStore().getBoolean(ExlPreferenceInitializer.TASK_TAGS_CASE_SENSITIVE);
		// Splitting on all three line endings makes i + 1 the document's line number whatever the
		// file's line ends.
		String[] lines = text.split("\r\n|\r|\n"); //$NON-NLS-1$
		for (int i = 0; i < lines.length; i++) {
			// A '*' at index 6 (column 7) marks a comment line. Only columns 8 to 72 are searched:
			// for an 80-character line, substring(7, 72) gives 65 characters.
			if (lines[i].length() > 6 && lines[i].charAt(6) == '*') {
				String comment = lines[i].substring(7, Math.min(lines[i].length(), 72));
				for (int t = 0; t + 1 < tags.length; t += 2) {
					int index = getIndexOfTaskTag(comment, tags[t], caseSensitive);
					if (index != -1) {
						// Keyed by 1-based line. The first tag in preference order wins for a
						// line; the marker text runs from the tag to the end of the comment,
						// trimmed.
						tasks.put(i + 1, new String[] { comment.substring(index).trim(), tags[t + 1] });
						break;
					}
				}
			}
		}
		try {
			// Only TASK markers on the file itself (no subtypes, depth zero) are replaced by the
			// collected map.
			replaceMarkers(tasks, resource.findMarkers(IMarker.TASK, false, IResource.DEPTH_ZERO), IMarker.TASK);
		} catch (CoreException e) {
			// the file is gone: no markers to replace
		}
	}
}
