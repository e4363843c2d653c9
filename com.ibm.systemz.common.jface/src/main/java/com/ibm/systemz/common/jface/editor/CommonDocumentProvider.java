package com.ibm.systemz.common.jface.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;

public class CommonDocumentProvider extends FileDocumentProvider {
	
	public static final String copyright = "Licensed Materials - Property of Example Company 5724T07 (C) Copyright Example Company 2010, 2023 " //$NON-NLS-1$
		+ "All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure " //$NON-NLS-1$
		+ "restricted by GSA ADP Schedule Contract with Example Company."; //$NON-NLS-1$	

	protected final CommonTextEditor commonTextEditor;

	public CommonDocumentProvider(CommonTextEditor editor) {		
		commonTextEditor = editor; 
	}
	
	/**
	 * The Document which keeps the CR symbol instead of spaces.
	 * At all other places of the plugin the CR symbol is replaced
	 * by spaces, cause this is how it is expected by the Eclipse
	 * text frame work. 
	 *
	 */
	protected class CommonDocument extends Document {
		
		/**
		 * Each such symbol reads as exactly one space, so the read text keeps the stored length
		 * and offsets stay valid.
		 */
		private static final char CR_SYMBOL		=	'\u2424';
		
		private static final char SPACE		=	' ';
		
		private boolean saveMode = false;
				
		@Override
		public String get() {
			String text = super.get();
			
			// In save mode the stored text is returned, symbols included.
			if(saveMode)
				return text;			
			
			return replaceCrSymbols(text);
		}

		@Override
		public String get(int startIndex, int endIndex) throws BadLocationException {
			String text = super.get(startIndex, endIndex);
			
			if(saveMode)
				return text;			
			
			return replaceCrSymbols(text);			
		}

		@Override
		public char getChar(int position) throws BadLocationException {			
			
			 char c = super.getChar(position);
			
			if(!saveMode && c == CR_SYMBOL)				
				return SPACE;
			
			return c;
		}
		
		public void setSaveMode (boolean set){
			saveMode = set;							
		}		
		
		/**
		 * Produces one character out for each character in, so the length never changes.
		 */
		private final String replaceCrSymbols(String input){
			
			StringBuilder builder = new StringBuilder();
			
			for(int i = 0; i<input.length(); i++){
				
				switch(input.charAt(i)){
				case CR_SYMBOL:
					builder.append(SPACE);
					break;
				default:
					builder.append(input.charAt(i));
					break;
				}
				
			}
			
			return builder.toString();
		}
	}

	/**
	 * Returns null for input that is not an IEditorInput or whose content could not be set.
	 */
	@Override
	protected IDocument createDocument(Object element) throws CoreException {
		if (element instanceof IEditorInput) {
			IDocument document = new CommonDocument();
			if (setDocumentContent(document, (IEditorInput) element, getEncoding(element))) {
				setupDocument(element, document);
				return document;
			}
		}
		return null;
	}
	
	/**
	 * Saves a CommonDocument in save mode, so the stored content keeps
	 * the CR symbols instead of the spaces shown in the editor.
	 */
	@Override
	protected void doSaveDocument(IProgressMonitor monitor, Object element,
			IDocument document, boolean overwrite) throws CoreException {
					
		if(document instanceof CommonDocument){
			CommonDocument commonDoc = (CommonDocument) document; 
			commonDoc.setSaveMode(true);
			// Save mode is reset in finally, so a failed save does not leave the editor reading
			// raw symbols.
			try {
				super.doSaveDocument(monitor, element, document, overwrite);
			} finally {
				commonDoc.setSaveMode(false);
			}
		}else{
			super.doSaveDocument(monitor, element, document, overwrite);
		}
	}
}
