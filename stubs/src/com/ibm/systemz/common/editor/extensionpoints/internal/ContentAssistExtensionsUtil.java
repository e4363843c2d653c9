/*
 * Stand-in for com.ibm.systemz.common.editor.extensionpoints.internal.ContentAssistExtensionsUtil (IBM's common
 * editor, not available here), written from its caller: AbstractContentAssistProcessor. There is no extension
 * point here: a language's contributors are added to the registry in code.
 */
package com.ibm.systemz.common.editor.extensionpoints.internal;

import com.ibm.systemz.common.editor.extensionpoints.contentassist.IContentAssistInvocationContext;
import com.ibm.systemz.common.editor.extensionpoints.contentassist.SimpleCompletionProposal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.contentassist.IContextInformation;

/**
 * The registry of content assist contributors of each language and the proposal categories they fill.
 */
public class ContentAssistExtensionsUtil {

	/** The languages content assist is contributed to. */
	public enum LANGUAGE {
		COBOL, PLI, JCL
	}

	/** A category of proposals; repeated invocations of content assist cycle through a language's categories. */
	public static class Category {

		private final String id;
		private final String name;
		private final boolean isDefault;
		private final boolean isTemplate;

		/**
		 * @param id the category id
		 * @param name the name shown to the user
		 * @param isDefault true for the category of the language's own proposals
		 * @param isTemplate true for the category of the language's template proposals
		 */
		public Category(String id, String name, boolean isDefault, boolean isTemplate) {
			this.id = id;
			this.name = name;
			this.isDefault = isDefault;
			this.isTemplate = isTemplate;
		}

		/** @return the category id */
		public String getId() {
			return id;
		}

		/** @return the name shown to the user */
		public String getName() {
			return name;
		}

		/** @return true for the category of the language's own proposals */
		public boolean isDefault() {
			return isDefault;
		}

		/** @return true for the category of the language's template proposals */
		public boolean isTemplate() {
			return isTemplate;
		}
	}

	/** Contributes proposals and context information to the content assist of a language. */
	public interface IContentAssistContributor {

		/**
		 * @param context where content assist was invoked
		 * @return the proposals, possibly empty
		 */
		public List<SimpleCompletionProposal> computeCompletionProposals(IContentAssistInvocationContext context);

		/**
		 * @param context where content assist was invoked
		 * @return the context information, possibly empty
		 */
		public List<IContextInformation> computeContextInformation(IContentAssistInvocationContext context);
	}

	/** The category of the language's own proposals; every language has it first. */
	public static final Category DEFAULT_CATEGORY = new Category("default", "Default Proposals", true, false); //$NON-NLS-1$ //$NON-NLS-2$

	/** The category of the language's template proposals; every language has it second. */
	public static final Category TEMPLATE_CATEGORY = new Category("template", "Template Proposals", false, true); //$NON-NLS-1$ //$NON-NLS-2$

	private static final Map<LANGUAGE, List<Category>> categories = new EnumMap<LANGUAGE, List<Category>>(LANGUAGE.class);

	private static final Map<LANGUAGE, List<Contribution>> contributions = new EnumMap<LANGUAGE, List<Contribution>>(LANGUAGE.class);

	private record Contribution(String categoryId, IContentAssistContributor contributor) {
	}

	/**
	 * Add a contributor to a language's content assist.
	 * 
	 * @param language the language
	 * @param category the category its proposals go to; a category not yet known joins the language's categories
	 * @param contributor the contributor
	 */
	public static synchronized void addContributor(LANGUAGE language, Category category, IContentAssistContributor contributor) {
		List<Category> known = getCategoryList(language);
		if (known.stream().noneMatch(c -> c.getId().equals(category.getId()))) {
			known.add(category);
		}
		contributions.computeIfAbsent(language, l -> new ArrayList<Contribution>()).add(new Contribution(category.getId(), contributor));
	}

	/**
	 * @param language the language
	 * @return the language's categories: the default and template categories, then those its contributors added
	 */
	public static synchronized Category[] getCategories(LANGUAGE language) {
		List<Category> known = getCategoryList(language);
		return known.toArray(new Category[known.size()]);
	}

	/**
	 * @param language the language
	 * @param context where content assist was invoked
	 * @return the context information of all the language's contributors
	 */
	public static synchronized List<IContextInformation> computeContextInformation(LANGUAGE language, IContentAssistInvocationContext context) {
		List<IContextInformation> information = new ArrayList<IContextInformation>();
		for (Contribution contribution : contributions.getOrDefault(language, List.of())) {
			information.addAll(contribution.contributor().computeContextInformation(context));
		}
		return information;
	}

	/**
	 * @param language the language
	 * @param categoryId the category shown
	 * @param context where content assist was invoked
	 * @return the proposals of the language's contributors to that category
	 */
	public static synchronized List<SimpleCompletionProposal> computeCompletionProposals(LANGUAGE language, String categoryId, IContentAssistInvocationContext context) {
		List<SimpleCompletionProposal> proposals = new ArrayList<SimpleCompletionProposal>();
		for (Contribution contribution : contributions.getOrDefault(language, List.of())) {
			if (contribution.categoryId().equals(categoryId)) {
				proposals.addAll(contribution.contributor().computeCompletionProposals(context));
			}
		}
		return proposals;
	}

	private static List<Category> getCategoryList(LANGUAGE language) {
		return categories.computeIfAbsent(language, l -> {
			List<Category> list = new ArrayList<Category>();
			list.add(DEFAULT_CATEGORY);
			list.add(TEMPLATE_CATEGORY);
			return list;
		});
	}
}
