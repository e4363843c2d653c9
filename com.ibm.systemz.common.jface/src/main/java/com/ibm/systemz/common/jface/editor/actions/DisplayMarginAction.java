/*
 * A checkable JFace action that shows or hides every registered ToggleableMarginPainter to match
 * its checked state, and disposes those painters when it is disposed. Painters are registered
 * through addMarginPainter, and both run and initialize push the checked state to all of them.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.jface.editor.ToggleableMarginPainter;

import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.services.IDisposable;

public class DisplayMarginAction extends Action implements IDisposable {
	public final static String copyright = "Licensed Materials - Property of Sample Vendor 5724T07 (C) Copyright Sample Vendor 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

	/**
	 * Painters are kept in the order they are added, and a painter added twice is toggled and
	 * disposed twice.
	 */
	private Vector<ToggleableMarginPainter> marginPainters = new Vector<ToggleableMarginPainter>(
			3);

	public DisplayMarginAction(String text) {
		super();
		setText(text);
		setChecked(false);
	}

	@Override
	public void run() {
		for (ToggleableMarginPainter painter : marginPainters) {
			// Applies the checked state as it stands, since run never flips it itself.
			painter.setVisible(this.isChecked());
		}
	}

	public void addMarginPainter(ToggleableMarginPainter painter) {
		marginPainters.add(painter);
	}

	public void initialize() {
		// Resets to unchecked, so every registered painter ends up hidden.
		setChecked(false);
		for (ToggleableMarginPainter painter : marginPainters) {
			painter.setVisible(isChecked());
		}
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
	}

	@Override
	public void dispose() {
		if (marginPainters != null) {
			for (ToggleableMarginPainter painter : marginPainters) {
				painter.dispose();
			}
		}
	}
}
