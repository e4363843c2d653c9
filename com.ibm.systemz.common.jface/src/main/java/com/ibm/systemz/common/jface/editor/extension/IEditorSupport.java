package com.ibm.systemz.common.jface.editor.extension;

import com.ibm.ftt.common.language.manager.contentassist.CompletionProcessor;
import com.ibm.systemz.common.editor.parse.BaseParseController;
import com.ibm.systemz.common.editor.parse.IParseController;
import com.ibm.systemz.common.editor.parse.IPreprocessor;
import com.ibm.systemz.common.jface.hexwidget.CharacterSubstitution;

import java.util.HashMap;
import java.util.List;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Extension point for editor support Support the implementation of IEditorSupport
 * to provide language specific capabilities to be a part of the framework. 
 *
 */
public interface IEditorSupport extends IDisposable
{
   /**
    * Returns Maximum Line Length As Represented In File
    */
   public int getMaximumLineLength();
   
   /**
    * Perform additional custom Save logic
    * If false is returned, the standard save logic is not performed, control must be set to enablement after the method is complete
    * If true is returned, the standard logic will be performed (also return true if no additional logic is done)
    */
   public boolean overrideSave(IProgressMonitor progressMonitor, ITextEditor editor);
   
   /**
    * Perform additional custom SaveAs logic
    * If false is returned, the standard SaveAs logic is not performed, control must be set to enablement after the method is complete
    * If true is returned, the standard logic will be performed (also return true if no additional logic is done)
    */
   public boolean overrideSaveAs(ITextEditor editor);
   
   /**
    * Perform additional custom setInput logic (i.e. Inclusion Include Mode)
    * If null is returned, the standard setInput logic is not performed, control must be set to enablement after the method is complete
    * If some IEditorInput is returned, the standard logic will be performed (also return original editor input if no additional logic is done)
    * The returned input is what will be parsed and have outline, etc
    */
   public IEditorInput doSetInput(IEditorInput input);
   
   /**
    * Return true if the associated editor should be read only
    */
   public boolean forceReadOnly();

   /**
    * Return true if the associated editor must use SaveAs
    * The DefaultSaveAction will always call save() and that's a problem if save() would be implemented to actually 
    *  reuse much code and not just call saveAs() as it does by default. 
    * If some editor has an implementation of save() which uses a lot of logic to allow different "save types", the DefaultSaveAction
    *  will redirect to saveAs() if this method returns true.
    */
   public boolean forceSavesToSaveAs();
   
   /**
    * Override this method to return the HashMap of annotations if any.
    */
   public HashMap<Annotation, Position> contributeResourceAnnotations();

   /* Editor grouping for common functions
    */
   public void createActions(ITextEditor editor);
   /**
    * Lets the language support add entries to an editor context menu before it is shown. menuId
    * identifies which menu is being filled. currentToken is an lpg.runtime IToken, so an
    * implementation can choose its actions from the parsed token rather than from raw text.
    */
   public void editorContextMenuAboutToShow(IMenuManager manager, String menuId, IToken currentToken);
   
   /**
    * Create and return the specific language sensitive help if any
    */
   public String getLanguageSensitiveHelpPage(String id, String collectorSettings, IFile includeFile, int offset, BaseParseController parseController);
   
   /* Outline view */
   public IEditorOutlinePage createOutlinePage(IEditorPart editorPart);
   
   /**
    * Although the name refers to COBOL, this is declared on the shared support interface, so every
    * implementation must provide it. The processor it returns is built for the given file and
    * parse controller, so a new one is expected for each file.
    */
   public CompletionProcessor createCobolCompletionProcessor(IFile file,IParseController parsecontroller); 
   
   /**
    * Returns an array of actions for the resolution of Copybook Not found problems 
    */
   public IAction[] getCopybookNotFoundResolutionActions();
   /**
    * Return the default source Encoding (Codepage ID) if any
    */
   public String getSourceEncoding(); 
   /**
    * Return a preprocessor
    */
   public IPreprocessor getPreprocessor();
   
   /**
    * Returns a plain int. This interface enforces no range on the value, so callers must not
    * assume one.
    */
   public int getMarginR();
   
   /**
    * Override this to provide custom character substitutions in the editor and for Save As
    */
   public List<CharacterSubstitution> getCharacterSubstitutionList();
   
}
