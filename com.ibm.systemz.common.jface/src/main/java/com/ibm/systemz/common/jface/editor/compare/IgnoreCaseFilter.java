package com.ibm.systemz.common.jface.editor.compare;

import com.ibm.systemz.common.jface.JFacePlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ICompareFilter;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * A compare filter that treats lines differing only in letter case as matching, and reports the
 * spans where the case differs as filtered regions.
 */
public class IgnoreCaseFilter implements ICompareFilter {

	
	protected CompareConfiguration _compareConfiguration = null;
	public IgnoreCaseFilter () {
		super();
	}
	
	/*
	 * 
	 * @see org.eclipse.compare.ICompareFilter#setInput(java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	public void setInput(Object in, Object ancestor, Object left, Object right) {
		/* Traverse the parent of the in Object to get access to the container's CompareConfiguration*/ 
		if (_compareConfiguration == null) {
			// The configuration is looked up only while none is set, so later calls keep the first
			// one found.
			if (in instanceof IMVSDiffNode) {
				_compareConfiguration = ((IMVSDiffNode)in).getCompareConfiguration();
			}
			else {
				// Otherwise use reflection to try to get the CompareConfiguration.
				try {
					Field field = null;	  				
					// Only fields declared by the input's own class are searched, not inherited
					// ones.
					Field[] fields = in.getClass().getDeclaredFields();

					int length = fields.length;
					// Check if field array contains "this$0" type
					
					for (int i=0;i < length;i++){
						Field eachField = fields[i];
						// "this$0" is the implicit field an inner class instance uses to refer to
						// its enclosing instance. If that instance is a CompareEditorInput, its
						// configuration is used.
						if (eachField.getName().equals("this$0")){
							 field = eachField;
						}
					}
					// Found field
					if (field != null){
						// The field is not public, so it must be made accessible before it is
						// read.
						field.setAccessible(true);
						Object inputContainer = field.get(in);
						if (inputContainer instanceof CompareEditorInput){
							_compareConfiguration = ((CompareEditorInput)inputContainer).getCompareConfiguration();
							return;
						}
					}
					return;
				// Log errors when we fail to pick up a field
				} catch (SecurityException e) {
					
					JFacePlugin.getDefault().getLog().log(new Status(Status.ERROR,JFacePlugin.PLUGIN_ID,e.getLocalizedMessage(),e));		   			
					   			 
			   	}catch (IllegalArgumentException e){
			   		
			   		JFacePlugin.getDefault().getLog().log(new Status(Status.ERROR,JFacePlugin.PLUGIN_ID,e.getLocalizedMessage(),e));
			    }catch (IllegalAccessException e){
			   			
			    	JFacePlugin.getDefault().getLog().log(new Status(Status.ERROR,JFacePlugin.PLUGIN_ID,e.getLocalizedMessage(),e));		   				
			    }
			}
		}	
	}

	public IRegion[] getFilteredRegions(HashMap lineComparison) {

		boolean ignoreWhiteSpace = false;
		// With no configuration, or with the property unset, whitespace is never skipped.
		if (_compareConfiguration != null){
			Boolean ignoreWS = (Boolean) _compareConfiguration.getProperty(CompareConfiguration.IGNORE_WHITESPACE);
			ignoreWhiteSpace = ignoreWS != null && ignoreWS.booleanValue();
		}

	    String thisLine = (String) lineComparison.get(ICompareFilter.THIS_LINE);
	    String otherLine = (String) lineComparison.get(ICompareFilter.OTHER_LINE);

	    // Identical lines return null, meaning there are no filtered regions.
	    if (!thisLine.equals(otherLine)) {

	      boolean linesMatch = true;
	      int regionStart = -1;

	      List<IRegion> regions = new ArrayList<IRegion>();

	      int thisIndex = 0, otherIndex = 0;

	      for (; thisIndex < thisLine.length() && otherIndex < otherLine.length(); thisIndex++, otherIndex++) {

	        char c1 = thisLine.charAt(thisIndex);
	        // Skipping stops at the last character, so whitespace at the end of a line is still
	        // compared.
	        while (ignoreWhiteSpace && Character.isWhitespace(c1) && thisIndex + 1 < thisLine.length()) {
	          thisIndex++;
	          c1 = thisLine.charAt(thisIndex);
	        }

	        char c2 = otherLine.charAt(otherIndex);
	        while (ignoreWhiteSpace && Character.isWhitespace(c2) && otherIndex + 1 < otherLine.length()) {
	          otherIndex++;
	          c2 = otherLine.charAt(otherIndex);
	        }

	        if (c1 != c2) {

	          c1 = Character.toUpperCase(c1);
	          c2 = Character.toUpperCase(c2);

	          // If we are in diff case but still require a match, we still
	          // show this as a match (hence the "ignore-case" term) but we set
	          // up a diff region for that part.
	          if (c1 == c2) {
	            // A case-only difference opens a region at thisIndex. Region offsets are always in
	            // thisLine coordinates.
	            if (regionStart <= -1)
	              regionStart = thisIndex;
	          } else {
	            // Any other difference marks the lines as different and closes an open region at
	            // this position.
	            linesMatch = false;
	            if (regionStart > -1) {
	              regions.add(new Region(regionStart, thisIndex - regionStart));
	              regionStart = -1;
	            }
	          }

	        } else if (regionStart > -1) {
	          // An exact match closes the open region before this character. For "aBc" against
	          // "abc", the region opened at 1 closes here at 2, giving Region(1, 1).
	          regions.add(new Region(regionStart, thisIndex - regionStart));
	          regionStart = -1;
	        }
	      }

	      // Lines are matching, that is, with the ignore-case philosophy, no red
	      // (we still have to find the diff-case sections, if any)
	      if (linesMatch)
	        regions.add(new Region(0, thisIndex));

	      // Holds the case-only spans closed inside the loop. When no other difference was found,
	      // it also holds a final span from 0 to the end of the compared part, so "aBc" against
	      // "abc" yields (1,1) and (0,3).
	      return regions.toArray(new IRegion[regions.size()]);
	    }
	    return null;
	        }
	
	/*
	 * @see org.eclipse.compare.ICompareFilter#isEnabledInitially()
	 */
	public boolean isEnabledInitially() {
		return true;
	  }
	
	/*
	 * @see org.eclipse.compare.ICompareFilter#canCacheFilteredRegions()
	 */
	public boolean canCacheFilteredRegions() {
		return false;
	}

}
