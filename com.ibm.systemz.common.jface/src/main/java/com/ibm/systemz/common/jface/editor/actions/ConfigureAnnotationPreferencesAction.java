/*
 * Hover action that opens the editor Annotations preference page for one annotation. The caller
 * sets the annotation with setAnnotation, and run then looks up that annotation's preference and
 * opens the dialog on the matching entry.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AnnotationPreference;

/**
 * Action to configure annotation preferences from hover.
 */
public class ConfigureAnnotationPreferencesAction extends Action {
    
    public static final String copyright = "Licensed Materials - Property of Examplesoft 5724T07 "
            + "(C) Copyright Examplesoft Corp. 2010, 2023 All Rights Reserved. "
            + "US Government Users Restricted Rights - Use, "
            + "duplication or disclosure restricted by GSA ADP Schedule "
            + "Contract with Examplesoft Corp.";
    
    /** The annotation. */
    Annotation annotation;
    
    /**
     * Sets only an icon from the plugin's image registry and a tooltip, with no label text.
     */
    public ConfigureAnnotationPreferencesAction() {
        setImageDescriptor(JFacePlugin.getDefault().getImageRegistry().getDescriptor("icons/config_annot.gif")); //$NON-NLS-1$
        setToolTipText(Messages.AbstractTextHover_CONFIGURE_ANNOTATION_PREFERENCES_TOOLTIP);
    }

    /*
     * @see Action#run()
     */
    @Override
    public void run() {
        // Requires that setAnnotation was called with a non-null annotation; deleted annotations
        // open nothing.
        if (!annotation.isMarkedDeleted()) {
            // Finds the preference registered for the annotation's type.
            AnnotationPreference ap= EditorsUI.getAnnotationPreferenceLookup().getAnnotationPreference(annotation);
            // Annotations whose type has no registered preference open no dialog.
            if (ap != null) {
                    // The preference label is passed as the dialog's data, so the page gets the
                    // entry to show.
                    PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        "org.eclipse.ui.editors.preferencePages.Annotations", null, ap.getPreferenceLabel()).open(); //$NON-NLS-1$  
            }
        }
    }   
    
    /**
     * Sets the annotation.
     * 
     * @param annotation the annotation
     */
    public void setAnnotation(Annotation annotation) {
        // Replaces the annotation used by the next run.
        this.annotation= annotation;
    }
}
