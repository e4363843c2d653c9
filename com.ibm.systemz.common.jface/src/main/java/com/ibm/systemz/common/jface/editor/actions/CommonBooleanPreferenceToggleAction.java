package com.ibm.systemz.common.jface.editor.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.services.IDisposable;

/*
 * Check box action toggling a boolean preference in a preference store.
 */
public class CommonBooleanPreferenceToggleAction extends AbstractCommonEditorAction implements IPropertyChangeListener, IDisposable {

    public static final String copyright = "Licensed Materials - Property of Examplesoft 5724T07 "
            + "(C) Copyright Examplesoft Corp. 2010, 2023 All Rights Reserved. "
            + "US Government Users Restricted Rights - Use, "
            + "duplication or disclosure restricted by GSA ADP Schedule "
            + "Contract with Examplesoft Corp.";
    
    /** The preference store */
    private IPreferenceStore store;
    
    /* flag of value from store */
    private boolean value;
    
    String preferenceName; 

    public CommonBooleanPreferenceToggleAction(ResourceBundle bundle, String prefix, IPreferenceStore store, String preferenceName) {
        super(bundle, prefix, IAction.AS_CHECK_BOX);

        this.store = store;
        this.preferenceName = preferenceName;
        this.value = store.getBoolean(preferenceName);
        setChecked(value);
        store.addPropertyChangeListener(this);
    }

    /**
     * Toggles the value of the preference when the action is run.
     */
    @Override
    public void run()
    {     
        //toggle the value
        store.setValue(preferenceName, !value);
    }
    /**
     * Reflects property change events for the preference store, updating the
     * internal state of this action.
     */
    public void propertyChange(PropertyChangeEvent event) {
        
        if ( event.getProperty().equals(preferenceName) )
        {
            value = store.getBoolean(preferenceName); 
            setChecked(value);
        }
    }
    
    

    /**
     * @see org.eclipse.ui.services.IDisposable#dispose()
     */
    @Override
    public void dispose() {
        super.dispose();
        store.removePropertyChangeListener(this);
        store = null;
    }
    
}
