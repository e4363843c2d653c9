/*
 * Stand-in for com.ibm.systemz.common.editor.IEditorConstants (IBM's common editor, not available here),
 * written from its callers: PreprocessorRunAndSyncAction and PreprocessorOtherFileAction implement it and read
 * none of its constants.
 */
package com.ibm.systemz.common.editor;

/**
 * Constants shared by the editor actions.
 */
public interface IEditorConstants {
}
