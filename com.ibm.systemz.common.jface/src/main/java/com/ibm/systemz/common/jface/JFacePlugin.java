package com.ibm.systemz.common.jface;

import com.ibm.systemz.common.jface.editor.includedfile.IncludedFileEditManager;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The com.ibm.systemz.common.jface plugin
 */
public class JFacePlugin extends AbstractUIPlugin {
	public static final String copyright = "Licensed Materials - Property of Example Co. " + //$NON-NLS-1$
	"5724T07 " + //$NON-NLS-1$
			"(C) Copyright Example Co. 2010, 2023 All Rights Reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or " + //$NON-NLS-1$
			"disclosure restricted by GSA ADP Schedule Contract with Example Co."; //$NON-NLS-1$

	/**
	 * The plugin ID for this plugin
	 */
	public static final String PLUGIN_ID = "com.ibm.systemz.common.jface"; //$NON-NLS-1$
	private static JFacePlugin plugin;
	private static URL installURL;

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The framework start must finish before the instance is published and before the edit
		// manager loads.
		super.start(context);
		plugin = this;
		// Included-file edit state is loaded once per bundle start and written back in stop.
		IncludedFileEditManager.getInstance().load();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// State is stored while the bundle is still active, before the instance is cleared and
		// super.stop runs.
		IncludedFileEditManager.getInstance().store();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Get the default instance of this plugin
	 * 
	 * @return The plugin
	 */
	public static JFacePlugin getDefault() {
		// Returns null before start has run and after stop has run.
		return plugin;
	}

	// Methods for initializing image registry

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse
	 * .jface.resource.ImageRegistry)
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		// AbstractUIPlugin calls this lazily on first registry access. Each path is both the key
		// and the source of its descriptor.
		for (int i = 0; i < Images.imagelist.length; i++) {
			reg.put(Images.imagelist[i],
					createImageDescriptor(Images.imagelist[i]));
		}
	}

	/**
	 * Returns an image (descriptor) based on a relative path.
	 * 
	 * @param relativePath
	 *            the relative path of the image, e.g. icons/goto_obj.gif
	 * @return the image descriptor that represents the image
	 */
	protected ImageDescriptor createImageDescriptor(String relativePath) {
		ImageDescriptor id = null;
		try {
			// The root URL is resolved once and cached statically for all later images.
			// FileLocator turns the bundle entry into a file URL.
			if (installURL == null)
				installURL = FileLocator.toFileURL(getBundle().getEntry("/")); //$NON-NLS-1$
			URL url = new URL(installURL, relativePath);
			id = ImageDescriptor.createFromURL(url);
		} catch (Exception ex) {
			Tracer.trace(JFacePlugin.class, 1,
					ex.getLocalizedMessage(), ex);
			// Any failure is traced and replaced by the missing-image descriptor, so the registry
			// never stores null.
			return ImageDescriptor.getMissingImageDescriptor();
		}
		return id;
	}
}
