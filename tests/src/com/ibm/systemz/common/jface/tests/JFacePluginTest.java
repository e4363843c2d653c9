/*
 * Starts the plug-in's bundle and checks that every key in Images.imagelist has a registered image
 * 16 pixels wide. It then adds an included-file mapping, stops the bundle, removes the mapping
 * while the bundle is stopped, and starts the bundle again. The test expects the mapping to
 * resolve after the restart even though it was removed during the stop.
 */
package com.ibm.systemz.common.jface.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.ibm.systemz.common.jface.Images;
import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.editor.includedfile.IncludedFileEditManager;

/**
 * The plug-in starts in the workbench, registers its images and keeps its
 * included-file mappings across a stop and a start.
 */
public class JFacePluginTest {

	@Test
	public void startRegistersImagesAndKeepsMappingsAcrossRestart() throws Exception {
		Bundle bundle = Platform.getBundle(JFacePlugin.PLUGIN_ID);
		bundle.start();
		assertNotNull(JFacePlugin.getDefault());

		ImageRegistry registry = JFacePlugin.getDefault().getImageRegistry();
		for (String key : Images.imagelist) {
			Image image = registry.get(key);
			assertNotNull(image, key);
			assertEquals(16, image.getBounds().width, key);
		}

		IncludedFileEditManager manager = IncludedFileEditManager.getInstance();
		// ReconcileTest shows a mapping refused for a path whose type no caller registered, so
		// plain text is registered before the .txt mapping is added.
		manager.registerContentType("org.eclipse.core.runtime.text"); //$NON-NLS-1$
		IPath copybook = new Path("/p/copybook.txt"); //$NON-NLS-1$
		IPath program = new Path("/p/program.txt"); //$NON-NLS-1$
		manager.addFragmentMapping(copybook, program);

		bundle.stop();
		assertNull(JFacePlugin.getDefault());
		// The mapping is removed only while the bundle is stopped, yet the assertion after the
		// restart expects it back. The test therefore relies on the stop keeping the mappings and
		// the start reading them in again.
		manager.removeFragmentMapping(copybook);
		assertNull(manager.getCompleteProgramFilePath(copybook));

		bundle.start();
		assertNotNull(JFacePlugin.getDefault());
		assertEquals(program, manager.getCompleteProgramFilePath(copybook));
		// Removes the mapping again so the shared manager holds no leftover copybook mapping after
		// this test.
		manager.removeFragmentMapping(copybook);
	}
}
