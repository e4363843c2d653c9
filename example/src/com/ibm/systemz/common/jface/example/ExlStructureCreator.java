package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.compare.CommonDiffViewer;
import com.ibm.systemz.common.jface.editor.compare.CommonStructureCreator;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.ISharedDocumentAdapter;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.compare.structuremergeviewer.DocumentRangeNode;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * The structure of an EXL source for the structure compare: one node per division, from its header line to the
 * next division.
 */
public class ExlStructureCreator extends CommonStructureCreator {

	/**
	 * Creates the structure compare viewer for the compare framework (structureMergeViewers extension).
	 */
	public static class ViewerCreator implements IViewerCreator {
		public Viewer createViewer(Composite parent, CompareConfiguration config) {
			CommonDiffViewer viewer = new CommonDiffViewer(parent, config);
			viewer.setStructureCreator(new ExlStructureCreator());
			return viewer;
		}
	}

	/** A division (or the whole source), named by its header. */
	static class Node extends DocumentRangeNode implements ITypedElement {
		Node(DocumentRangeNode parent, String name, IDocument document, int start, int length) {
			// The root gets type number 0 and each division gets 1. A child adds itself to its
			// parent here.
			super(parent, parent == null ? 0 : 1, name, document, start, length);
			if (parent != null) {
				parent.addChild(this);
			}
		}

		public String getName() {
			return getId();
		}

		public Image getImage() {
			return null;
		}

		public String getType() {
			return "exl"; //$NON-NLS-1$
		}
	}

	public String getName() {
		return "EXL Structure Compare"; //$NON-NLS-1$
	}

	@Override
	protected IStructureComparator createStructureComparator(Object input, IDocument document,
			ISharedDocumentAdapter adapter, IProgressMonitor monitor) {
		// The root spans the whole document and has an empty name.
		Node root = new Node(null, "", document, 0, document.getLength()); //$NON-NLS-1$
		Node division = null;
		try {
			for (int line = 0; line < document.getNumberOfLines(); line++) {
				IRegion region = document.getLineInformation(line);
				// Only columns 1 to 72 are read, in upper case, so text in columns 73 to 80 and
				// letter case do not affect the match.
				String code = document.get(region.getOffset(), Math.min(region.getLength(), 72)).toUpperCase();
				// A '*' in column 7 marks a comment line. From column 8 on, the text must end in
				// "DIVISION.", so "       PROCEDURE DIVISION." makes a node named "PROCEDURE
				// DIVISION.".
				if (code.length() > 7 && code.charAt(6) != '*' && code.substring(7).trim().endsWith("DIVISION.")) { //$NON-NLS-1$
					// The node starts with zero length and grows line by line.
					division = new Node(root, code.substring(7).trim(), document, region.getOffset(), 0);
				}
				if (division != null) {
					// Each line extends the current division to the end of that line, not counting
					// its delimiter. A division therefore ends just before the next header, and
					// lines before the first header belong to no division.
					division.setLength(region.getOffset() + region.getLength() - division.getRange().getOffset());
				}
			}
		} catch (BadLocationException e) {
			// the lines were just read from the document
		}
		return root;
	}
}
