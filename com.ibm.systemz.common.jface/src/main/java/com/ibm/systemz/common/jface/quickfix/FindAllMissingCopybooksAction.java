/*
 * Re-parses every range flagged by annotations with one error code. Each matching annotation's
 * range is queued to the parse controller as a document event that replaces the range with its own
 * current text, so the document stays the same but the parser treats those ranges as changed.
 * After all events are queued, the reconciler is restarted once to process them.
 */
package com.ibm.systemz.common.jface.quickfix;

import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;

public class FindAllMissingCopybooksAction extends Action
{

  Reconciler reconciler;
  IAnnotationModel model;
  /**
   * Only annotations whose errorCode equals this value are re-queued.
   */
  int errorCode;

  public FindAllMissingCopybooksAction(IAnnotationModel model,
                                       Reconciler reconciler,
                                       int errorCode,
                                       String text)
  {
    super(text);
    this.reconciler = reconciler;
    this.model = model;
    this.errorCode = errorCode;
  }

  @Override
  public void run()
  {
	ReconcilingStrategy strategy = (ReconcilingStrategy)reconciler.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
    SectionedParseController<?> parseController = (SectionedParseController<?>)strategy.getParseController();
    if (parseController != null)
    {
      try
      {
        for (Iterator<?> i = model.getAnnotationIterator(); i.hasNext();)
        {
          Object annotation = i.next();
          // Reads the package-visible errorCode field directly; annotations of other types in the
          // model are skipped.
          if (annotation instanceof QuickFixableAnnotation && ((QuickFixableAnnotation) annotation).errorCode == errorCode)
          {
            Position pos = model.getPosition((Annotation) annotation);
            String text = strategy.getDocument().get(pos.getOffset(), pos.getLength());
            parseController.queueDocumentEvent(new DocumentEvent(strategy.getDocument(), pos.getOffset(), pos.getLength(), text));
          }
        }
        // Restarted once after the loop rather than once per annotation, so all queued events are
        // handled in one pass.
        reconciler.restartReconcilition();
      }
      catch (BadLocationException e)
      {
        // A position outside the document ends the loop here: events queued before it stay queued,
        // but the reconciler is not restarted.
        e.printStackTrace();
      }
    }
  }

}
