/*
 * Applies the same re-parse step to one fixed range. The text at offset/length is read and queued
 * as a document event that replaces the range with itself, and then the reconciler is restarted so
 * the parser processes it.
 */
package com.ibm.systemz.common.jface.quickfix;

import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;

public class FindMissingCopybookAction extends Action
{

  Reconciler reconciler;
  /**
   * Fixed when the action is built and not moved by later edits, so after an edit the range may
   * cover different text.
   */
  int offset, length;

  public FindMissingCopybookAction(int offset,
                                   int length,
                                   Reconciler reconciler,
                                   String text)
  {
    super(text);
    this.reconciler = reconciler;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public void run()
  {
	ReconcilingStrategy strategy = (ReconcilingStrategy)reconciler.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
    SectionedParseController<?> parseController = (SectionedParseController<?>)strategy.getParseController();
    // Without a parse controller, nothing is queued and the reconciler is not restarted.
    if (parseController != null)
    {
      try
      {
        String text = strategy.getDocument().get(offset, length);
        parseController.queueDocumentEvent(new DocumentEvent(strategy.getDocument(), offset, length, text));
        reconciler.restartReconcilition();
      }
      catch (BadLocationException e)
      {
        // If the range lies outside the document, get throws before anything is queued, so neither
        // the event nor the restart happens.
        e.printStackTrace();
      }
    }
  }

}
