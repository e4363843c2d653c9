/*
 * Stand-in for com.ibm.systemz.common.editor.IEditorAdapter (IBM's common editor, not available here),
 * written from its caller: AbstractEditorAdapter implements it; nothing calls a member through it.
 */
package com.ibm.systemz.common.editor;

/**
 * Adapter registered with the editor framework to extend an editor part without modifying it.
 */
public interface IEditorAdapter {
}
