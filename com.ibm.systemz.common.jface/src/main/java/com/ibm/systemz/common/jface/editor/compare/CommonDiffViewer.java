/*
 * Supplies a structure diff viewer for compare editors whose only change is letting the structure
 * creator be set through a public method.
 */
package com.ibm.systemz.common.jface.editor.compare;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.compare.structuremergeviewer.StructureDiffViewer;
import org.eclipse.swt.widgets.Composite;

public class CommonDiffViewer extends StructureDiffViewer {
	public static final String copyright = "Licensed Materials - Property of Example Vendor Ltd. 5724T07 (C) Copyright Example Vendor Ltd. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

	/**
	 * Passes the parent and compare configuration to the superclass unchanged.
	 */
	public CommonDiffViewer(Composite parent, CompareConfiguration configuration) {
		super(parent, configuration);
	}

	/**
	 * Only delegates to the superclass; declaring it public lets callers outside the viewer's
	 * class hierarchy choose the structure creator.
	 */
	@Override
	public void setStructureCreator(IStructureCreator structureCreator) {
		super.setStructureCreator(structureCreator);
	}

}
