/*
 * Runs a MonoReconciler for one ReconcilingStrategy and also re-reconciles when included resources
 * change. A copybook-cache listener registered for the strategy's parse file queues the affected
 * sections of the matching sub-stream for refresh and forces reconciling, while
 * copyIncludeDownloadAvailable turns each adjunct token naming a downloaded resource into a queued
 * document event. The start, completion and cancellation of a reconcile are reported to the
 * strategy as IReconcilerEventListener ids. dispose disposes the strategy and unregisters the
 * listener, so it must be the last call made on the object.
 */
package com.ibm.systemz.common.jface.editor.parse;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.systemz.common.editor.cache.CopybookCache;
import com.ibm.systemz.common.editor.parse.ICopyIncludeAvailAdapter;
import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;
import com.ibm.systemz.common.editor.parse.SectionedPrsStreamUtils;
import com.ibm.systemz.common.jface.Tracer;

import java.util.List;
import java.util.Set;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.ui.services.IDisposable;

public class Reconciler extends MonoReconciler implements IDisposable, ICopyIncludeAvailAdapter {

    public static final String copyright = "Licensed Materials - Property of IBM " //$NON-NLS-1$
                                         + "5724T07 "                              //$NON-NLS-1$
                                         + "(C) Copyright IBM Corp. "              //$NON-NLS-1$
                                         + "2010, 2023 All Rights Reserved. "      //$NON-NLS-1$
                                         + "US Government Users Restricted Rights -" //$NON-NLS-1$
                                         + " Use, duplication or disclosure restricted by "  //$NON-NLS-1$
                                         + "GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	ReconcilingStrategy strategy;

	/**
	 * Acts only when the strategy has a parse controller and a sub-stream matching the current
	 * edit resource; otherwise the change notification is ignored.
	 */
	CopybookCache.ICopybookCacheListener copybookListener = new CopybookCache.ICopybookCacheListener() {
		
	    public void copybookModified(IPath locationDir) {
	    	if (strategy != null) {
	    		SectionedParseController parseController = (SectionedParseController) strategy.getParseController(false);
	    		
	    		if (parseController!=null) {
	    			SectionedPrsStream strm =
	    				SectionedPrsStreamUtils.getMatchingSubStream(parseController, strategy.getEditResource());	    			
	    			if (strm != null) {
	    				// Each section adjunct tied to the changed directory is queued for refresh
	    				// against the current document, and reconciling is forced afterwards even
	    				// when no adjunct matched.
	    				Set<IToken> adjuncts = strm.getSectionAdjuncts(locationDir);		    			
	    				for ( IToken adjunct : adjuncts )	    			
	    					strm.queueSectionForRefresh(strategy.getDocument(), adjunct);		    			
	    				restartReconcilition();		    			
	    			}
	    		}	    	  
	    	}
		}	
	};

    /**
     * Create a reconciler for the given strategy and listen for copybook changes of its parse resource.
     */
    public Reconciler(ReconcilingStrategy recStrategy, boolean isIncremental) {
      super(recStrategy, isIncremental);
      this.strategy = recStrategy;
      
      // The listener is registered only when the parse resource is a file; other resources receive
      // no copybook notifications.
      if (strategy != null && strategy.getParseResource() instanceof IFile) {
    	  CopybookCache.addCopybookCacheListener((IFile) strategy.getParseResource(), copybookListener);
      }
      
			// The monitor is replaced so that a cancellation also emits CANCEL_REQUESTED through
			// the strategy; calling setCanceled(false) only resets the flag and sends nothing.
			this.setProgressMonitor(new NullProgressMonitor() {
				@Override
				public void setCanceled(boolean canceled) {
					super.setCanceled(canceled);
					if (canceled && strategy != null) {
						strategy.sendReconcilerEvent(IReconcilerEventListener.CANCEL_REQUESTED);
					}
				}
			});
	}
    
    public void updateParseResource(IResource parseResource, boolean updateOnly) {
    	
    	// The listener is unregistered before the strategy switches resources and registered again
    	// only if the new resource is a file, then a full reconcile runs against the new resource.
    	CopybookCache.removeCopybookCacheListener(copybookListener);
    	strategy.updateParseResource(parseResource, updateOnly);
    	
    	if (parseResource instanceof IFile)
    		CopybookCache.addCopybookCacheListener((IFile) parseResource, copybookListener);
    	
    	forceReconciling();
    }
    
    public void setEditResource(IResource resource) {
    	strategy.setEditResource(resource);
    }
    
    public void restartReconcilition() {
    	   this.forceReconciling();
    }
    
	public int copyIncludeDownloadAvailable(String resourceName) {
		// Uses the last good lex results rather than the current parse, so adjuncts are found even
		// when the latest lex failed.
		Tracer.trace(this, 2, "CopyIncludeDownloadAvailable (" + resourceName + ")");
		int numDocEvents = 0;
		try {
			if (strategy != null) {
	    		SectionedParseController<?> parseController = (SectionedParseController<?>) strategy.getParseController(false);
	    		if (parseController!=null) {
	    			SectionedPrsStream<?> strm = parseController.getLastGoodLexResults();	    			
	    			if (strm != null) {
	    				List<IToken> adjuncts = strm.getCopyIncludeAdjuncts(resourceName);
	    				for ( IToken adjunct : adjuncts ) {
    						// Length is end minus start plus one because end offsets are
    						// inclusive: an adjunct spanning 10 to 19 gives a ten-character event
    						// whose replacement text is the adjunct's own text.
    						Tracer.trace(this, 2, "CopyIncludeAdjunct " + adjunct.getStartOffset() + ":" + (1 + adjunct.getEndOffset() - adjunct.getStartOffset()) + " = " + adjunct.toString());
	    					parseController.queueDocumentEvent(new DocumentEvent(strategy.getDocument(), adjunct.getStartOffset(),
	    							1 + adjunct.getEndOffset() - adjunct.getStartOffset(), adjunct.toString()));
	    					numDocEvents++;
	    				}	
	    			}
	    		}	    	  
	    	}
	  }
	  catch (Exception ex) {
		  // Exceptions are traced and logged but not rethrown, so the returned count is the number
		  // of events queued before the failure.
		  Tracer.trace(this, 1, "Exception caught in custom copybook download event handler",ex);
		  LogUtil.log(IStatus.ERROR,ex.getLocalizedMessage(),"com.ibm.systemz.common.editor",ex);
	  }
	  finally {
		  Tracer.trace(this, 2, "CopyIncludeDownloadAvailable (" + resourceName + ") -> " + numDocEvents + " document events generated.");
	  }
	  // A reconcile is forced only when at least one document event was queued.
	  if (numDocEvents > 0) restartReconcilition();
	  return numDocEvents;
	}
	
	@Override
	public void dispose() {	 
		if (strategy != null) { strategy.dispose(); }	
		strategy = null;
		CopybookCache.removeCopybookCacheListener(copybookListener);		
		copybookListener = null;	
	}

	@Override
	protected void aboutToBeReconciled() {
		// Sent before the superclass step so listeners see the start before any part of this
		// reconcile runs.
		strategy.sendReconcilerEvent(IReconcilerEventListener.RECONCILIATION_STARTING);
		super.aboutToBeReconciled();
	}

	@Override
	protected void process(DirtyRegion dirtyRegion) {
		super.process(dirtyRegion);			
		
		// Notify listeners only if cancellation of the reconciliation has not been requested in the meantime 
		if (!getProgressMonitor().isCanceled()) {		
			strategy.sendReconcilerEvent(IReconcilerEventListener.RECONCILIATION_COMPLETE);
		}
	}

}
