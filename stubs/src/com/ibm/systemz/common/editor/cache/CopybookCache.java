/*
 * Stand-in for com.ibm.systemz.common.editor.cache.CopybookCache (IBM's z/OS editor base, not available here),
 * written from its callers: Reconciler (add/remove of its listener, CopybookCache.ICopybookCacheListener) and
 * ReconcilingStrategy.dispose (clearCopybookCache of the edited file, which may be a copybook).
 */
package com.ibm.systemz.common.editor.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Registry of the listeners that want to know when the copybooks a source file includes have to be read again.
 */
public class CopybookCache {

	/**
	 * Told when copybooks have to be read again.
	 */
	public interface ICopybookCacheListener {

		/**
		 * @param locationDir the folder whose copybooks (at any depth) changed
		 */
		public void copybookModified(IPath locationDir);
	}

	private static final QualifiedName LEXED_INCLUDE_FILES = new QualifiedName("com.ibm.systemz.editor", "LEXED_INCLUDE_FILES"); //$NON-NLS-1$ //$NON-NLS-2$

	private static final Map<IFile, Set<ICopybookCacheListener>> listeners = new HashMap<IFile, Set<ICopybookCacheListener>>();

	/**
	 * @param file the source file whose copybooks the listener uses
	 * @param listener the listener
	 */
	public static synchronized void addCopybookCacheListener(IFile file, ICopybookCacheListener listener) {
		listeners.computeIfAbsent(file, f -> new HashSet<ICopybookCacheListener>()).add(listener);
	}

	/**
	 * Removes the listener from every file.
	 * 
	 * @param listener the listener
	 */
	public static synchronized void removeCopybookCacheListener(ICopybookCacheListener listener) {
		listeners.values().forEach(set -> set.remove(listener));
		listeners.values().removeIf(Set::isEmpty);
	}

	/**
	 * Has the copybooks of a source file read again, and the file read again where it is a copybook: its own
	 * listeners are told that every copybook location (the workspace root and below) changed, the listeners of the
	 * source files whose last lex included it (session property com.ibm.systemz.editor.LEXED_INCLUDE_FILES) that
	 * its folder changed.
	 * 
	 * @param file the source file
	 */
	public static void clearCopybookCache(IFile file) {
		Map<ICopybookCacheListener, IPath> told = new HashMap<ICopybookCacheListener, IPath>();
		synchronized (CopybookCache.class) {
			for (Map.Entry<IFile, Set<ICopybookCacheListener>> entry : listeners.entrySet()) {
				if (entry.getKey().equals(file)) {
					entry.getValue().forEach(listener -> told.put(listener, Path.ROOT));
				} else if (includes(entry.getKey(), file)) {
					entry.getValue().forEach(listener -> told.putIfAbsent(listener, file.getParent().getFullPath()));
				}
			}
		}
		told.forEach((listener, location) -> listener.copybookModified(location));
	}

	private static boolean includes(IFile source, IFile file) {
		try {
			Object names = source.getSessionProperty(LEXED_INCLUDE_FILES);
			return names != null && Arrays.asList(names.toString().split(",")).contains(file.getFullPath().toString()); //$NON-NLS-1$
		} catch (CoreException e) {
			return false; // the source file is gone
		}
	}
}
