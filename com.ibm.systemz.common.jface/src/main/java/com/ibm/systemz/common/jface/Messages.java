/*
 * Holds the plugin's user-visible strings as public static String fields filled from an
 * externalized properties bundle. When the class is first loaded, its static initializer calls
 * NLS.initializeMessages with BUNDLE_NAME. That call reads the bundle for the current locale and
 * gives each field the value whose key equals the field's name. Callers read the fields directly,
 * so the first access to any field triggers loading before a value is used. The class holds no
 * other state and is never instantiated.
 */
package com.ibm.systemz.common.jface;

import org.eclipse.osgi.util.NLS;

/**
 * Contains global messages for the com.ibm.systemz.common.jface plugin
 */
public class Messages extends NLS {

	/**
	 * Name of the properties file to use for externalized strings. This
	 * properties file should be located in same directory as this file.
	 */
	private static final String BUNDLE_NAME = "com.ibm.systemz.common.jface.messages";//$NON-NLS-1$

	/**
	 * Each field name is also its lookup key, matched to the properties file by exact,
	 * case-sensitive name. Renaming a field therefore needs the same rename in the bundle, or the
	 * field loses its text. Fields must stay public, static and non-final so NLS can assign them
	 * through reflection.
	 */
	public static String AbstractContentAssistProcessor_VIEW_NEXT_PROPOSALS;
	public static String AbstractContentAssistProcessor_RECALCULATING_PROPOSALS;

	// Surround with actions
	public static String SurroundWithAction_NO_TEMPLATE_AVAILABLE;
	public static String SurroundWithAction_CONFIGURE_TEMPLATES;

	/**
	 * Hover strings come as pairs for each navigation direction, a plain form and a _TO form, plus
	 * a one-fix and a multi-fix quick-fix text. Every one of these names needs its own key in the
	 * bundle.
	 */
	public static String AbstractTextHover_FOCUS_INSTRUCTIONS;
	public static String AbstractTextHover_ONE_QUICK_FIX;
	public static String AbstractTextHover_MULTI_QUICK_FIX;
	public static String AbstractTextHover_CONFIGURE_ANNOTATION_PREFERENCES_TOOLTIP;
	public static String AbstractTextHover_NAVIGATE_BACKWARDS;
	public static String AbstractTextHover_NAVIGATE_BACKWARDS_TO;
	public static String AbstractTextHover_NAVIGATE_FORWARDS;
	public static String AbstractTextHover_NAVIGATE_FORWARDS_TO;

	// Content hover
	public static String AbstractSourceViewerHover_NEXT;
	public static String AbstractSourceViewerHover_PREVIOUS;
	
	//prefs common
	public static String PreferenceUtils_CUSTOM_TAB_INVALID_CHARACTERS;
	/**
	 * Each of the two preferences has two failure messages, one for bad characters and one for a
	 * bad sequence or range. This lets each kind of rejection be reported on its own.
	 */
	public static String PreferenceUtils_CUSTOM_TAB_INVALID_SEQUENCE;
	public static String PreferenceUtils_MAX_LINE_LENGTH_INVALID_CHARACTERS;
	public static String PreferenceUtils_MAX_LINE_LENGTH_INVALID_RANGE;
	
	// Syntax Coloring Preference Page
	public static String SyntaxColoringPreferencePage_ELEMENTS;
	public static String SyntaxColoringPreferencePage_COLOR_SELECTOR;
	public static String SyntaxColoringPreferencePage_UNDERLINE;
	public static String SyntaxColoringPreferencePage_STRIKETHROUGH;
	public static String SyntaxColoringPreferencePage_ITALIC;
	public static String SyntaxColoringPreferencePage_BOLD;
	public static String SyntaxColoringPreferencePage_PREVIEW;
	public static String SyntaxColoringPreferencePage_LINK;
	
	// Task Tag Preference Page
	public static String AbstractTaskTagPreferencePage_TAG_COLUMN;
	/**
	 * Column headers, labels, the three priority names, button captions and dialog titles for the
	 * task tag page are all separate keys. Renaming any of them means changing the bundle as well.
	 */
	public static String AbstractTaskTagPreferencePage_PRIORITY_COLUMN;
	public static String AbstractTaskTagPreferencePage_TAG_LABEL;
	public static String AbstractTaskTagPreferencePage_PRIORITY_LABEL;
	public static String AbstractTaskTagPreferencePage_PRIORITY_HIGH;
	public static String AbstractTaskTagPreferencePage_PRIORITY_NORMAL;
	public static String AbstractTaskTagPreferencePage_PRIORITY_LOW;
	public static String AbstractTaskTagPreferencePage_NEW_BUTTON;
	public static String AbstractTaskTagPreferencePage_EDIT_BUTTON;
	public static String AbstractTaskTagPreferencePage_REMOVE_BUTTON;
	public static String AbstractTaskTagPreferencePage_CASE_SENS_BUTTON;
	public static String AbstractTaskTagPreferencePage_NEW_DIALOG_TITLE;
	public static String AbstractTaskTagPreferencePage_EDIT_DIALOG_TITLE;
	/**
	 * The four ERROR_ keys cover separate rejection cases for a tag: blank, containing a comma,
	 * containing a space, or duplicated. Each case reads its own field.
	 */
	public static String AbstractTaskTagPreferencePage_ERROR_BLANK;
	public static String AbstractTaskTagPreferencePage_ERROR_COMMA;
	public static String AbstractTaskTagPreferencePage_ERROR_SPACE;
	public static String AbstractTaskTagPreferencePage_ERROR_DUPLICATE;

	// Preprocessor Options
	public static String PreprocessorOptionsAction_NONE_AVAILABLE;
	public static String PreprocessorOptionsAction_CONFIGURE;

	// Remove trailing whitespace action
	public static String RemoveTrailingWhitespaceAction_DETECTING;
	public static String RemoveTrailingWhitespaceAction_REMOVING;

	// Truncate Line Overflow action
	public static String TruncateLineOverflowAction_DETECTING;
	public static String TruncateLineOverflowAction_REMOVING;

	// SeqNum Preference Page
	public static String AbstractSeqnumPreferencePage_MASTER_ENABLEMENT;
	/**
	 * The enablement switch has both a label key and a description key. The remaining fields here
	 * label the individual sequence number options and the DBCS limitation note.
	 */
	public static String AbstractSeqnumPreferencePage_MASTER_ENABLEMENT_DESC;
	public static String AbstractSeqnumPreferencePage_OPTIONS;
	public static String AbstractSeqnumPreferencePage_SMART_COPY;
	public static String AbstractSeqnumPreferencePage_SMART_JOIN;
	public static String AbstractSeqnumPreferencePage_INSERT_SEQNUMS_INTO_NEWLINES;
	public static String AbstractSeqnumPreferencePage_RESEQUENCE_WHEN_NEEDED;
	public static String AbstractSeqnumPreferencePage_LINE_WRAPPING;
	public static String AbstractSeqnumPreferencePage_DBCS_LIMITATION;

	// Find and Replace
	public static String CommonFindReplaceDocumentAdapter_UNABLE_TO_TRANSLATE_HEX_CODEPAGE;

	/**
	 * This key is not part of any commented group above or below it. It loads the same way as
	 * every other field.
	 */
	public static String Warning_MbcsNotSupported;

	// Copylib resolving
	public static String Status_UnableToParse;
	public static String Status_NoDeclaration;
	public static String Error_CannotLoadAssociatedFile;
	public static String Error_IncludedFileContentType;

	/**
	 * Like every field here, this one is set only if its name appears as a key in the bundle.
	 */
	public static String License_Not_Found;

	// FIND ALL
	public static String FindAllAction_VALUE_NOT_SPECIFIED;
	/**
	 * Find All strings include labels, column bounds, stored-setting texts and two error messages.
	 * One error covers a zero column and the other covers the start and end column pair.
	 */
	public static String FindAllAction_Title;
	public static String FindAllAction_Label;
	public static String FindAllAction_AdvancedFileSearchLabel;
	public static String FindAllAction_AdvancedFileSearchLinkToolTip;
	public static String FindAllAction_RestrictSearchLabel;
	public static String FindAllAction_StartColumn;
	public static String FindAllAction_EndColumn;
	public static String FindAllAction_Setting_CheckboxValue;
	public static String FindAllAction_Setting_StartColumnValue;
	public static String FindAllAction_Setting_EndColumnValue;
	public static String FindAllAction_Col_Zero_Error_Msg;
	public static String FindAllAction_StartEndCol_Error_Msg;
	public static String FindAllAction_Options;
	public static String FindAllAction_Case_Sensitive;
	public static String FindAllAction_EntireTextWithinRange;
	
	/**
	 * The autosave keys use an upper-case naming style unlike the class-prefixed keys around them.
	 * NLS still matches them by exact name, so the bundle must use the same spelling.
	 */
	public static String MSG_AUTOSAVE_EXISTS;
	public static String MSG_AUTOSAVE_EXISTS_DETAIL;
	public static String MSG_AUTOSAVE_CONFLICT;
	public static String MSG_AUTOSAVE_CONFLICT_DETAIL;
	public static String AUTOSAVE_LABEL;
	
	// Source Code Syntax Validation
	public static String Source_validation_dialog_title;
    public static String Source_validation_errors_msg;
    public static String Source_validation_no_errors_msg;
    public static String Source_validation_errors_syntax_msg;
    public static String Source_validation_errors_syntax_msg2;
    public static String Source_validation_errors_syntax_msg3;
    /**
     * The error keys that follow describe disposition and file-existence mismatches found during
     * validation. Each condition has its own message field.
     */
    public static String Source_validation_error_file_does_not_exist;
	public static String Source_validation_error_disp_new_but_file_does_exist;
	public static String Source_validation_error_incorrect_disp_new_but_not_deleted_by_prev;
	public static String Source_validation_error_incorrect_disp_shr_but_deleted_by_prev;
	public static String Source_validation_error_local_not_supported;
	public static String Source_validation_name;
    public static String Source_validation_description;
    public static String Source_validation_selection;
    /**
     * The progress strings name the validation job and its task stages: init, symbol collection,
     * symbol resolution and validation.
     */
    public static String Source_validation_progress_job;
    public static String Source_validation_progress_task_init;
    public static String Source_validation_progress_task_symbol_collection;
    public static String Source_validation_progress_task_symbol_resolution;
    public static String Source_validation_progress_task_validation;
    
    //JES job scan validation
    public static String JES_scan_validation_name;
    /**
     * JES scan validation keeps progress texts, then warnings, then errors. The error group has
     * separate keys for a missing JESJCL, a failed submit, a parse failure and a general error.
     */
    public static String JES_scan_validation_description;
    public static String JES_scan_validation_progress_task_parsing;
	public static String JES_scan_validation_progress_task_submit_jcl;
	public static String JES_scan_validation_progress_task_waiting;
	public static String JES_scan_validation_progress_task_parsing_jesysmsg;
	public static String JES_scan_validation_warning_no_jobs_found;
	public static String JES_scan_validation_warning_multiple_jobs_found; 
	public static String JES_scan_validation_warning_syntax_errors;   
	public static String JES_scan_validation_error_no_jesjcl;
	public static String JES_scan_validation_error_submitting_job; 
	public static String JES_scan_validation_error;
	public static String JES_scan_validation_error_parse;

	/**
	 * The hover find strings cover the search field, its tooltip, wrap, not-found, next and
	 * previous instance, and case sensitivity.
	 */
	public static String Hover_FindText;
	public static String Hover_FindText_ToolTip;
	public static String Hover_WrapSearch; 
	public static String Hover_StringNotFound;
	public static String Hover_Next_Instance;
	public static String Hover_Previous_Instance;
	public static String Hover_Case_Sensitive;
	

	/**
	 * The private constructor blocks instantiation, so the strings are reached only through the
	 * static fields. Those fields are filled once by the static initializer below.
	 */
	private Messages() {

	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
