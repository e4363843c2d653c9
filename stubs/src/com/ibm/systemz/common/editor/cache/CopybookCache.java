/*
 * Stand-in for com.ibm.systemz.common.editor.cache.CopybookCache (IBM's z/OS editor base, not available here),
 * written from its callers: Reconciler (add/remove of its listener, CopybookCache.ICopybookCacheListener) and
 * ReconcilingStrategy.dispose (clearCopybookCache).
 */
package com.ibm.systemz.common.editor.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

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
	 * Has the copybooks of a source file read again: its listeners are told that every copybook location (the
	 * workspace root and below) changed.
	 * 
	 * @param file the source file
	 */
	public static void clearCopybookCache(IFile file) {
		Set<ICopybookCacheListener> told;
		synchronized (CopybookCache.class) {
			told = new HashSet<ICopybookCacheListener>(listeners.getOrDefault(file, new HashSet<ICopybookCacheListener>()));
		}
		for (ICopybookCacheListener listener : told) {
			listener.copybookModified(Path.ROOT);
		}
	}
}
