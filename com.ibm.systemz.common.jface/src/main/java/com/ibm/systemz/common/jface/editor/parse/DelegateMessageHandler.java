package com.ibm.systemz.common.jface.editor.parse;

import com.ibm.systemz.common.editor.symboltable.IMessageHandlerExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lpg.runtime.IMessageHandler;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.IAnnotationModelExtension2;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Collects annotations during a message group and posts them to the editor's annotation model in
 * one replaceAnnotations call at endMessageGroup. It also keeps, per group, the annotations it has
 * posted, so they can be deleted and counted later.
 */
public abstract class DelegateMessageHandler implements com.ibm.systemz.common.editor.parse.MessageHandler,  IMessageHandler, IDisposable, IMessageHandlerExtension {
    public static final String copyright = "Licensed Materials - Property of IBM " //$NON-NLS-1$
                                         + "5724T07 "                              //$NON-NLS-1$
                                         + "(C) Copyright IBM Corp. "              //$NON-NLS-1$
                                         + "2010, 2023 All Rights Reserved. "      //$NON-NLS-1$
                                         + "US Government Users Restricted Rights -" //$NON-NLS-1$
                                         + " Use, duplication or disclosure restricted by "  //$NON-NLS-1$
                                         + "GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
    
    /**
     * Orders pending additions by document position, so that trimming to the problem limit keeps
     * the earliest ones. Two entries are equal only when they wrap the same Annotation instance.
     */
    public class AnnotationSortable implements Comparable<AnnotationSortable> {
        Annotation ann;
        Position pos;
        public AnnotationSortable(Annotation ann, Position pos) {
            this.ann = ann;
            this.pos = pos;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AnnotationSortable) {
                // This is an identity comparison: two distinct annotations with the same text and
                // position are never equal.
                if (((AnnotationSortable)obj).ann == this.ann) {
                    return true;
                }
            }
            return false;
        }
        @Override
        public int hashCode() {
            return super.hashCode();
        }
        @Override
        public int compareTo(AnnotationSortable o) {
            if (this.ann == o.ann) {
                return 0;
            }
            // Earlier offsets sort first. For offsets 10 and 25 this returns -15. Ties fall
            // through to length, then to hash code.
            if (this.pos.offset != o.pos.offset) {
                return this.pos.offset - o.pos.offset;
            }
            if (this.pos.length != o.pos.length) {
                return this.pos.length - o.pos.length;
            }
            return this.hashCode() - o.hashCode();
        }
    }
    
      // annotations created in the current message batch
      private HashMap<Annotation,Position> batchAnnotationAdditions = new HashMap<Annotation,Position>();
      /**
       * Requests are applied only at endMessageGroup. The class does not override equals, so every
       * request is kept as its own entry, even when it repeats another.
       */
      private HashSet<AnnotationDeletionRequests> batchAnnotationDeletionRequests = new HashSet<AnnotationDeletionRequests>();
      
      // Annotations that have been posted to the annotation model, indexed by their message group.
      // Whenever the messages are cleared or a new input is received, this cache is also cleared.
      private Map<String,Set<Annotation>> currentAnnotations = new HashMap<String,Set<Annotation>>();
      
      /**
       * Key under which endMessageGroup records posted additions. It stays null until
       * startMessageGroup is called, and HashMap accepts a null key.
       */
      private String messageGroup = null;

      /**
       * This is a handle to the text editor.
       */     
      protected ITextEditor editor = null;

      public DelegateMessageHandler(ITextEditor textEditor) {
          this.editor = textEditor;
      }

      // This should be called whenever the editor is given a new input it is editing.  
      public void setEditorInput(IEditorInput input) {
    	  // Annotations posted for the previous input no longer apply, so they are removed and all
    	  // caches are reset.
    	  clearMessages();
      }
      
      @Override
      public void dispose() {        
          // With editor null, later endMessageGroup, clearMessages and getFileName calls return
          // early without touching any model.
          this.editor = null; 
          currentAnnotations.clear();
          batchAnnotationAdditions.clear();
          batchAnnotationDeletionRequests.clear();
      }

      public void addAnnotation(Annotation annotation, Position position) {
    	  // Nothing reaches the model until endMessageGroup. Adding the same annotation again only
    	  // replaces its position.
    	  batchAnnotationAdditions.put(annotation, position);
      }

      /**
       * Returns the text inside the last parenthesised pair of the input's toString, or the whole
       * string when there are none. For example "X(a)(b)" gives "b".
       */
      public String getFileName() {
      	  if ( (editor == null) || (editor.getEditorInput()==null) ) {
      		  return null;
      	  }
      	  String input = editor.getEditorInput().toString();
          String regex = "\\((.*?)\\)"; //$NON-NLS-1$
          Pattern ptn = Pattern.compile(regex);
          Matcher m = ptn.matcher(input);

          while(m.find())
          {
              input = m.group(1);
          }      	  
      	  return input;
      }
      
      @Override
      public void handleMessage(int errorCode, int[] msgLocation, int[] errorLocation, String filename, String[] errorInfo) {
       	  handleMessage(errorCode, msgLocation, errorLocation, filename, errorInfo, null);
      }
      
      public void handleSimpleMessage(String msg, int startOffset, int endOffset, int startCol, int endCol, int startLine, int endLine) {
    	  // Messages without an explicit type are shown as warnings.
    	  handleSimpleMessage(msg, startOffset, endOffset, startCol, endCol, startLine, endLine, "org.eclipse.ui.workbench.texteditor.warning");
      }
      
      public void handleSimpleMessage(String msg, int startOffset, int endOffset, int startCol, int endCol, int startLine, int endLine, String annotationType) {
    	// Allow the start and end to be given in either order, for convenience of callers
          if (endOffset < startOffset) {
    	      int temp = startOffset;
    	      startOffset = endOffset;
    	      endOffset = temp;
          }    	  
    	  // Provide reasonable defaults for possibly undefined argument(s)
    	  if (null == annotationType) {
    		  annotationType = "org.eclipse.ui.workbench.texteditor.warning";
    	  }
    	  
    	  //  Indicate the full range over which the message applies to
    	  startOffset = startOffset < 0 ? 0 : startOffset;
    	  // The end offset is inclusive. Offsets 5..9 give length 5, and a negative start is
    	  // raised to 0, so -3..4 gives position 0 with length 5.
    	  final int length = 1 + endOffset - startOffset; 
    	  Position pos = new Position (startOffset,length);
    	  Annotation annotation = new Annotation(annotationType,false,msg);
    	  addAnnotation(annotation, pos);
      }
      
      /**
       * Applies pending deletions, trims additions to the problem limit, then posts both at once.
       * An early return leaves the batches queued for a later call.
       */
      public void endMessageGroup() {  
    	  	if (editor==null)
    	  		return ;
    	  	IDocumentProvider documentProvider = editor.getDocumentProvider();
    	  	if ( documentProvider == null ) {
    	  		return;  // un-expected error. Ignore processing
    	  	}
	  		IAnnotationModel model = documentProvider.getAnnotationModel(editor.getEditorInput());
	  		if (model==null) {
	  			return;  // unable to perform Annotation updating
	  		}
    
    	    // Annotations to be removed from the model
    	    HashSet<Annotation> deletions = new HashSet<Annotation>();
    	
    	// Collect the annotations targeted by each pending deletion request
    	    for (AnnotationDeletionRequests request : batchAnnotationDeletionRequests) {
    			// Requests for a group with no posted annotations are dropped without touching the
    			// model.
    			if (   currentAnnotations.containsKey(request.group) && !currentAnnotations.get(request.group).isEmpty() ) {   		
    				if (request.deleteWholeGroup) {
    					// Delete all annotations in the group's cache, regardless of their position in the document
    					deletions.addAll(currentAnnotations.get(request.group));
    					// The set is cleared only after its contents were copied into deletions.
    					currentAnnotations.get(request.group).clear();
    				} else {
    					// Delete only a subset of the annotations in the group's cache of the file that are under this request's range.
    					@SuppressWarnings("unchecked")
						Iterator<Annotation> it = ((IAnnotationModelExtension2)model).getAnnotationIterator(request.startOffset, request.length,
    	    					request.canStartBefore, request.canEndAfter);
    	    			// Range requests need a model that implements IAnnotationModelExtension2.
    	    			// canStartBefore and canEndAfter let annotations that overlap the range
    	    			// edges match.
    	    			while (it.hasNext()) {
    	    				Annotation annotation = it.next();
    	    				if (currentAnnotations.get(request.group).contains(annotation)) {
    	    					// Only delete an annotation that belongs to this group (and not others)
    	    					currentAnnotations.get(request.group).remove(annotation);
    	    					deletions.add(annotation);
    	    				}
    	    			}
    				}
    			}		
    		}

    	      // Limit the additions so that the total number of posted annotations does not exceed the supported maximum
    	      int maximumAdditions = Math.max(0, getMaximumNumberOfProblemsSupported()- getCurrentNumberOfMessages());
    	      // The count is taken after the loop above removed deleted annotations from the
    	      // caches, so deletions free room. With a limit of 200 and 190 remaining, 10
    	      // additions are allowed.
    	      int additionsAvailable = batchAnnotationAdditions.size();
    		  if (additionsAvailable > maximumAdditions) {
    			  if (maximumAdditions != 0) {
    				  // Sorting by position before trimming means the annotations that are dropped
    				  // are the ones furthest into the document.
    				  ArrayList<AnnotationSortable> list = new ArrayList<AnnotationSortable>(batchAnnotationAdditions.size());
    				  Iterator<Annotation> it = batchAnnotationAdditions.keySet().iterator();
    				  while (it.hasNext()) {
    					  Annotation next = it.next();
    					  list.add(new AnnotationSortable(next, batchAnnotationAdditions.get(next)));
    				  }
    				  Collections.sort(list);
    				// Keep only the first annotations in document order
    				  batchAnnotationAdditions.clear();
    				  // maximumAdditions is smaller than list.size() here, so every index is in
    				  // range.
    				  for (int i = 0; i < maximumAdditions; i++) {
    					  batchAnnotationAdditions.put(list.get(i).ann, list.get(i).pos);
    				  }
    			  } else {
    				// No room is left for any new annotation
    				batchAnnotationAdditions.clear();
    			  }
    			 
    		  }
    	      ((IAnnotationModelExtension)model).replaceAnnotations(deletions.toArray(new Annotation[]{}), batchAnnotationAdditions);    	
    	      
    	      // Only the additions that were actually posted are cached, so later counts and
    	      // deletions match the model.
    	      if (!currentAnnotations.containsKey(messageGroup)) {
    		      currentAnnotations.put(messageGroup, new HashSet<Annotation>()); 
    	      }
    	      currentAnnotations.get(messageGroup).addAll(batchAnnotationAdditions.keySet());
    	      // Finally, immediately clear and reset the list of Annotations to be posted
    	      batchAnnotationAdditions.clear();
    	      // Deletion requests survive an early return above and are discarded only once
    	      // applied.
    	      batchAnnotationDeletionRequests.clear();
      }

      /**
       * Removes every annotation this handler has posted, across all groups. If the model is not
       * an IAnnotationModelExtension, nothing is removed and the caches are kept.
       */
      public void clearMessages() {
    	  	if ( (editor == null) || (editor.getDocumentProvider()==null) || (editor.getEditorInput()==null) ) {
    	  		return;  // un-expected error. Ignore processing
    	  	}
	   		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
    		if (model==null) {
    			return;  // unable to perform Annotation updating
    		}

    	    
    	    if (model instanceof IAnnotationModelExtension) {    	    	
    	        // Remove every annotation that this handler has posted, across all groups.
    	        HashSet<Annotation> deletions = new HashSet<Annotation>();
    	        Iterator<String> categories = currentAnnotations.keySet().iterator();
    	        while (categories.hasNext()) {
    	        	String g = categories.next();
    	        	deletions.addAll(currentAnnotations.get(g));
    	        }
    	    	((IAnnotationModelExtension)model).replaceAnnotations(deletions.toArray(new Annotation[]{}), null);
    	    	// Reset the annotation caches and pending requests
    	    	currentAnnotations.clear();
    	        batchAnnotationAdditions.clear();
    	        batchAnnotationDeletionRequests.clear();
    	    }
      }

      /**
       * Pending deletion requests are kept, so a clear requested before the new group starts still
       * takes effect.
       */
      public void startMessageGroup(String group) {
    	  // Discard pending additions and start collecting for the new group
          batchAnnotationAdditions.clear();
          messageGroup = group;
      }

	@Override
	  public void resetMessageGroup() {
	      // Drops unposted additions but keeps the current group and any pending deletion
	      // requests.
	      batchAnnotationAdditions.clear();
	}

	@Override
	public void clearMessages(int offset, int length, boolean canStartBefore,
			boolean canEndAfter, String group) {
        // Deferred until endMessageGroup. Only annotations cached under the given group are
        // removed.
        batchAnnotationDeletionRequests.add(new AnnotationDeletionRequests(offset, length, canStartBefore, canEndAfter, group, false));
	}

	@Override
	public void clearMessageGroup(String group) {
		// Offset, length and edge flags are ignored when deleteWholeGroup is set.
		batchAnnotationDeletionRequests.add(new AnnotationDeletionRequests(0, 0, false, false, group, true));
	}

	/**
	 * Counts the annotations cached as posted, summed over all groups. Pending additions are not
	 * included.
	 */
	public int getCurrentNumberOfMessages() {
		int retval = 0;
		for (Set<Annotation> set : currentAnnotations.values()) {
			retval += set.size();
		}
		return retval;
	}
	
	
	/**
	 * This method can be overriden to provide a value other than the current default of 200.
	 * @return The upper limit of problems currently supported
	 */
	public int getMaximumNumberOfProblemsSupported() {
		return 200;
	}


	/**
	 * One pending deletion, either of a whole group or of one group's annotations inside a range.
	 */
	public class AnnotationDeletionRequests {
		int startOffset;
		int length;
		boolean canStartBefore;
		boolean canEndAfter;
		String group;
		boolean deleteWholeGroup;
		
		public AnnotationDeletionRequests(int offset, int length, boolean canStartBefore, boolean canEndAfter, String group, boolean deleteWholeGroup) {
			this.startOffset = offset;
			this.length = length;
			this.canStartBefore = canStartBefore;
			this.canEndAfter = canEndAfter;
			this.group = group;
			this.deleteWholeGroup = deleteWholeGroup;
		}
	}

}
