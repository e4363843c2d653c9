/*
 * Editor annotation carrying a numeric error code, optional replacement text and a capitalization
 * preference. It also holds a quick-fixable flag and a second flag recording whether that flag has
 * been decided. setQuickFixable sets both flags, while setQuickFixableStateSet can mark the state
 * as undecided again without changing the fixable value.
 */
package com.ibm.systemz.common.jface.quickfix;

import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.jface.text.quickassist.IQuickFixableAnnotation;
import org.eclipse.jface.text.source.Annotation;

public class QuickFixableAnnotation extends Annotation implements IQuickFixableAnnotation
{
  /**
   * Stays -1 unless a constructor or setErrorCode sets it. FindAllMissingCopybooksAction reads
   * this field directly to choose which annotations to re-queue.
   */
  int errorCode = -1;

  String replaceText = null;
  boolean fixable = false;

  boolean fixableStateSet = false;
  
  String capitalizationPreference = null;

  public QuickFixableAnnotation(int errorCode, String message, String type)
  {
    // The false argument marks the annotation as not persistent.
    super(type, false, message);
    this.errorCode = errorCode;
  }

  public QuickFixableAnnotation(int errorCode, String replaceText, String message, String type)
  {
    this(errorCode, message, type);
    this.replaceText = replaceText;
  }

  public boolean isQuickFixable() throws AssertionFailedException
  {
    // Before any setQuickFixable call this returns false, which only isQuickFixableStateSet can
    // tell apart from a decided false.
    return fixable;
  }

  /**
   * Just checks if setQuickFixable(boolean) has been called yet
   */
  public boolean isQuickFixableStateSet()
  {
    return fixableStateSet;
  }

  /**
   * Sets or clears the flag telling whether the fixable state has been set
   */
  public void setQuickFixableStateSet(boolean fixableStateSet)
  {
    this.fixableStateSet = fixableStateSet;
  }

  public void setQuickFixable(boolean state)
  {
    this.fixable = state;
    fixableStateSet = true;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public void setErrorCode(int errorCode)
  {
    this.errorCode = errorCode;
  }

  public String getReplaceText()
  {
    return replaceText;
  }

  public void setReplaceText(String replaceText)
  {
    this.replaceText = replaceText;
  }

  public void setCapitalizationPreference(String capitalization)
  {
    this.capitalizationPreference = capitalization;
  }

  public String getCapitalizationPreference()
  {
    return capitalizationPreference;
  }
}
