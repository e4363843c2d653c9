/*
 * Wraps a JFace action as a quick-assist proposal. Applying the proposal runs the action instead
 * of inserting text. The label and description come from the action, and the image comes from the
 * constructor or else the plugin's image registry. Equality and hashing use only the display
 * string, so two proposals with the same action text count as duplicates.
 */
package com.ibm.systemz.common.jface.quickfix;

import com.ibm.systemz.common.jface.Images;
import com.ibm.systemz.common.jface.JFacePlugin;

import java.util.Objects;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class QuickAssistActionProposal implements ICompletionProposal
{
  public static final String copyright = "Licensed Materials - Property of Sample Vendor 5724T07 (C) Copyright Sample Vendor Ltd. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";

  private IAction action;

  private Image image = null;

  public QuickAssistActionProposal(IAction action)
  {
    this.action = action;
  }

  public QuickAssistActionProposal(IAction action, Image image)
  {
    this(action);
    this.image = image;
  }

  @Override
  public void apply(IDocument document)
  {
    // The document argument is ignored; the action edits whatever it holds itself.
    action.run();
  }

  public String getAdditionalProposalInfo()
  {
    return action.getDescription();
  }

  public IContextInformation getContextInformation()
  {
    return null;
  }

  @Override
  public String getDisplayString()
  {
    return action.getText();
  }

  @Override
  public Image getImage()
  {
    if (image != null)
    {
      return image;
    }
    // Used when no image was given to the constructor: the shared correction image from the plugin
    // registry.
    return JFacePlugin.getDefault().getImageRegistry().get(Images.IMG_CORRECTION_CHANGE);
  }

  public Point getSelection(IDocument document)
  {
    // Returning null requests no new selection after the action runs.
    return null;
  }

  @Override
public boolean equals(Object obj)
  {
    if (obj instanceof QuickAssistActionProposal)
    {
      QuickAssistActionProposal that = (QuickAssistActionProposal) obj;
      return this.getDisplayString().equals(that.getDisplayString());
    }
    // An object of any other type is compared by identity through Object.equals.
    return super.equals(obj);
  }

  @Override
  public int hashCode()
  {
    // Consistent with equals: equal display strings give equal hashes, and a null text hashes to
    // 0.
    return Objects.hashCode(getDisplayString());
  }
}
