/*
 * Holds one text replacement offered as a quick assist. Applying it passes the range and the new
 * text, with the rewrite target and sequence number strategy, to SourceViewerUtil.updateDocument.
 * Afterwards the caret is placed relative to the start of the replaced range. Two proposals are
 * equal when they would make the same edit, whatever their label or image.
 */
package com.ibm.systemz.common.jface.quickfix;

import com.ibm.systemz.common.jface.editor.SequenceNumberAutoEditStrategy;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;

import java.util.Objects;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class QuickAssistTextProposal implements ICompletionProposal
{
  public static final String copyright = "Licensed Materials - Property of Sample Vendor 5724T07 (C) Copyright Sample Vendor Ltd. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";

  String replacementString;
  int replacementOffset;
  int replacementLength;
  /**
   * Caret offset counted from replacementOffset, not from the start of the document.
   */
  int cursorPosition;
  Image image;
  String displayString;
  /**
   * This class never reads these two fields; they go unchanged to SourceViewerUtil.updateDocument
   * with the range.
   */
  IRewriteTarget rewriteTarget;
  SequenceNumberAutoEditStrategy sequenceNumberStrategy;

  public QuickAssistTextProposal(String replacementString,
                                 int replacementOffset,
                                 int replacementLength,
                                 int cursorPosition,
                                 Image image,
                                 String displayString,
                                 IRewriteTarget rewriteTarget,
                                 SequenceNumberAutoEditStrategy sequenceNumberStrategy)
  {
    this.replacementString = replacementString;
    this.replacementOffset = replacementOffset;
    this.replacementLength = replacementLength;
    this.cursorPosition = cursorPosition;
    this.image = image;
    this.displayString = displayString;
    this.rewriteTarget = rewriteTarget;
    this.sequenceNumberStrategy = sequenceNumberStrategy;
  }

  @Override
  public void apply(IDocument document)
  {
    // The document passed in is the one edited, so replacementOffset and replacementLength must
    // fit it when the proposal is applied.
    SourceViewerUtil.updateDocument(document, replacementOffset, replacementLength, replacementString, rewriteTarget, sequenceNumberStrategy);
  }

  public String getAdditionalProposalInfo()
  {
    return null;
  }

  public IContextInformation getContextInformation()
  {
    return null;
  }

  @Override
  public String getDisplayString()
  {
    return displayString;
  }

  @Override
  public Image getImage()
  {
    return image;
  }

  public Point getSelection(IDocument document)
  {
    // Example: replacementOffset 100 and cursorPosition 5 put the caret at 105 with nothing
    // selected. The start offset is the original range start and does not depend on the length of
    // the inserted text.
    return new Point(replacementOffset + cursorPosition, 0);
  }

  @Override
public boolean equals(Object obj)
  {
    if (obj instanceof QuickAssistTextProposal)
    {
      QuickAssistTextProposal that = (QuickAssistTextProposal) obj;
      // Label, image and cursor position are left out of the comparison, so proposals with
      // different display strings but the same edit count as one in a set.
      if (this.replacementOffset == that.replacementOffset &&
          this.replacementLength == that.replacementLength &&
          Objects.equals(this.replacementString, that.replacementString))
      {
        return true;
      }
      return false;
    }
    return super.equals(obj);
  }

  @Override
  public int hashCode()
  {
    // Hashes exactly the three fields that equals compares, which keeps the two consistent;
    // Objects.hash also accepts a null replacement string.
    return Objects.hash(replacementOffset, replacementLength, replacementString);
  }
}
