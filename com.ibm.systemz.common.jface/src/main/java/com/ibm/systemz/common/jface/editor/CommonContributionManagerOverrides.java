/*
 * Hides a fixed set of editor menu and toolbar contributions by ID through one shared instance,
 * leaving every other override undecided so normal behaviour applies.
 */
package com.ibm.systemz.common.jface.editor;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManagerOverrides;

public class CommonContributionManagerOverrides implements IContributionManagerOverrides {

	/**
	 * IDs compared exactly against each item's ID in getVisible.
	 */
	private final String[] actionIdsToHide = {
		"org.eclipse.lsp4e.format",
		"org.eclipse.lsp4e.codeActions",
		"org.eclipse.ui.edit.rename",
		"org.eclipse.tm4e.ui.menus.ThemeContribution",
		"org.eclipse.ui.genericeditor.findReferences",
		"org.eclipse.ui.edit.text.delete.line",
		"org.eclipse.ui.edit.text.copyLineDown"
	};
	
	private static CommonContributionManagerOverrides singleton = null;
	
	/**
	 * Lazily created without synchronization, so it should be called from a single thread such as
	 * the UI thread.
	 */
	public static CommonContributionManagerOverrides getInstance() {
		if( singleton == null )
			singleton = new CommonContributionManagerOverrides();
		return singleton;
	}

	@Override
	public Integer getAccelerator(IContributionItem contributionItem) {
		return null;
	}

	@Override
	public String getAcceleratorText(IContributionItem contributionItem) {
		return null;
	}

	@Override
	public Boolean getEnabled(IContributionItem contributionItem) {
		return null;
	}

	@Override
	public String getText(IContributionItem contributionItem) {
		return null;
	}

	@Override
	public Boolean getVisible(IContributionItem contributionItem) {
		// False hides a listed item; null defers to the item's own visibility.
		for(String id: actionIdsToHide) {
			if( id.equals(contributionItem.getId()) ) {
				return false;
			}
		}
		// all others show per normal
		return null;
	}

}
