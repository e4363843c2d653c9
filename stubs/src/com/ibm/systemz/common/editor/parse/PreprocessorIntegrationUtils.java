/*
 * Stand-in for com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils (IBM's common editor, not available
 * here), written from its callers: CommonTextEditor (doSave, checkRunPreprocessorIntegrationOnOpen),
 * PreprocessorRunAndSyncAction, PreprocessorOtherFileAction, PreprocessorClearAction, ReconcilingStrategy
 * (updateParseResource) and AbstractAnnotationAndMarkerManager (fold and highlight regions). The z/OS preprocessors
 * run on the host, which is not rebuilt here: nothing runs them and no preprocessor output is read; what each run or
 * synchronization was given is kept in lastRun instead, where its callers' runs can be seen.
 */
package com.ibm.systemz.common.editor.parse;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.systemz.common.editor.preferences.PreprocessorIntegrationConfig;

import java.util.HashMap;
import java.util.Map;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Ties an editor's source file to its preprocessors: their runs, the output file the source is mapped to, and the
 * markers the preprocessors leave on the source.
 */
public class PreprocessorIntegrationUtils {

	private static final String PLUGIN_ID = "com.ibm.systemz.common.editor"; //$NON-NLS-1$

	/** Marker type of the messages a preprocessor leaves on a source file. */
	public static final String PREPROCESSOR_MARKER = PLUGIN_ID + ".preprocessorMarker"; //$NON-NLS-1$

	/** Persistent property of a source file: the full path of the preprocessor output file it is mapped to. */
	public static final QualifiedName PREPROCESSOR_OUTPUT_FILE = new QualifiedName(PLUGIN_ID, "preprocessorOutputFile"); //$NON-NLS-1$

	/** What the last run or synchronization was given: editor, parse controller, preprocessor (null for a synchronization) and config. */
	public static Object[] lastRun;

	/**
	 * Run the preprocessors on the editor's file and synchronize the editor with their output.
	 * 
	 * @param editor the editor of the source file
	 * @param controller the editor's parse controller
	 * @param preprocessor the language's preprocessor
	 * @param config when the editor runs preprocessors
	 * @return true if the editor's parse needs a refresh
	 */
	public static boolean runPreprocessorsAndSynch(ITextEditor editor, SectionedParseController<?> controller,
			IPreprocessor preprocessor, PreprocessorIntegrationConfig config) {
		return runPreprocessorsAndSynch(editor, controller, preprocessor, new NullProgressMonitor(), config);
	}

	/**
	 * Run the preprocessors on the editor's file and synchronize the editor with their output. The preprocessors
	 * run on the host, which is not here: nothing runs, so there is no new output to synchronize with.
	 * 
	 * @param editor the editor of the source file
	 * @param controller the editor's parse controller
	 * @param preprocessor the language's preprocessor
	 * @param monitor the progress monitor
	 * @param config when the editor runs preprocessors
	 * @return true if the editor's parse needs a refresh; false here
	 */
	public static boolean runPreprocessorsAndSynch(ITextEditor editor, SectionedParseController<?> controller,
			IPreprocessor preprocessor, IProgressMonitor monitor, PreprocessorIntegrationConfig config) {
		lastRun = new Object[] { editor, controller, preprocessor, config };
		monitor.done();
		return false;
	}

	/**
	 * Synchronize the editor with a preprocessor output file made elsewhere. Reading a z/OS preprocessor's output
	 * is a host part not rebuilt here, so nothing is read and nothing changes.
	 * 
	 * @param editor the editor of the source file
	 * @param controller the editor's parse controller
	 * @param config when the editor runs preprocessors
	 * @return true if the editor's parse needs a refresh; false here
	 */
	public static boolean synchWithOtherFile(ITextEditor editor, SectionedParseController<?> controller,
			PreprocessorIntegrationConfig config) {
		lastRun = new Object[] { editor, controller, null, config };
		return false;
	}

	/**
	 * @param file a source file
	 * @return true if the file is recorded as mapped to a preprocessor output file
	 *         ({@link #PREPROCESSOR_OUTPUT_FILE})
	 */
	public static boolean hasBeenMappedToPreprocessorOutputFileBefore(IFile file) {
		try {
			return file.getPersistentProperty(PREPROCESSOR_OUTPUT_FILE) != null;
		} catch (CoreException e) {
			// the file is gone or its project closed: nothing is recorded
			return false;
		}
	}

	/**
	 * @param resource the parsed resource, or null
	 * @return the preprocessor markers on the resource by line number (1-based), empty if there are none
	 */
	public static Map<Integer, IMarker> loadMarkerReplaceMap(IResource resource) {
		Map<Integer, IMarker> map = new HashMap<Integer, IMarker>();
		if (resource != null && resource.exists()) {
			try {
				for (IMarker marker : resource.findMarkers(PREPROCESSOR_MARKER, true, IResource.DEPTH_ZERO)) {
					map.put(marker.getAttribute(IMarker.LINE_NUMBER, -1), marker);
				}
			} catch (CoreException e) {
				LogUtil.log(IStatus.ERROR, e.getLocalizedMessage(), PLUGIN_ID, e);
			}
		}
		return map;
	}

	/**
	 * Delete the preprocessor markers on the editor's file and give the parse controller what is left of them.
	 * 
	 * @param editor the editor of the source file
	 * @param controller the editor's parse controller
	 */
	public static void clearPreprocessorMarkers(ITextEditor editor, SectionedParseController<?> controller) {
		IFile file = editor.getEditorInput().getAdapter(IFile.class);
		if (file != null && file.exists()) {
			try {
				file.deleteMarkers(PREPROCESSOR_MARKER, true, IResource.DEPTH_ZERO);
			} catch (CoreException e) {
				LogUtil.log(IStatus.ERROR, e.getLocalizedMessage(), PLUGIN_ID, e);
			}
		}
		controller.setPreparseMarkerReplaceMap(loadMarkerReplaceMap(controller.getParseResource()));
	}

	/**
	 * @param token a token of a parse
	 * @return true if the token was lexed from a preprocessor's output; never here, where no preprocessor runs
	 */
	public static boolean isTokenLocatedInPreprocessorStream(IToken token) {
		return false;
	}

	/**
	 * @param token a token lexed from a preprocessor's output
	 * @return the adjunct of the source file that the output stands in for, or null; null here, where no
	 *         preprocessor runs
	 */
	public static IToken getPreprocessorAdjunctContainingToken(IToken token) {
		return null;
	}
}
