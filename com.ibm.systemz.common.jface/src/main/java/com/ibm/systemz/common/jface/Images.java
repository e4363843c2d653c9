/*
 * Defines bundle-relative paths of GIF icons, once as the imagelist array and again as named IMG_
 * constants. When JFacePlugin sets up its image registry, it walks imagelist and registers each
 * path as its own key, loading the image from that path inside the bundle. Callers can then pass
 * an IMG_ constant to the registry as the key to get its image.
 */
package com.ibm.systemz.common.jface;

public class Images {
	public static final String copyright = "Licensed Materials - Property of Example Co. " + //$NON-NLS-1$
	"5724T07 " + //$NON-NLS-1$
			"(C) Copyright Example Co. 2010, 2023 All Rights Reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or " + //$NON-NLS-1$
			"disclosure restricted by GSA ADP Schedule Contract with Example Co."; //$NON-NLS-1$

	// load all images
	public static String[] imagelist = new String[] {
			"icons/correction_change.gif", //$NON-NLS-1$
			"icons/config_annot.gif", //$NON-NLS-1$
			"icons/usearch_obj.gif", //$NON-NLS-1$
			"icons/etool16/backward_nav.gif", //$NON-NLS-1$
			"icons/dtool16/backward_nav.gif", //$NON-NLS-1$
			"icons/etool16/forward_nav.gif", //$NON-NLS-1$
			"icons/dtool16/forward_nav.gif", //$NON-NLS-1$
			"icons/etool16/next_nav.gif", //$NON-NLS-1$
			"icons/dtool16/next_nav.gif", //$NON-NLS-1$
			"icons/etool16/prev_nav.gif", //$NON-NLS-1$
			"icons/dtool16/prev_nav.gif", //$NON-NLS-1$
			"icons/etool16/editing_16.gif", "icons/dtool16/editing_16.gif"}; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Each IMG_ value must equal an imagelist entry exactly, because only listed paths become
	 * registry keys; a constant missing from the list finds no registered image.
	 */
	public static final String IMG_CORRECTION_CHANGE = "icons/correction_change.gif"; //$NON-NLS-1$
	public static final String IMG_CONFIG_ANNOTATION_PREFS = "icons/config_annot.gif"; //$NON-NLS-1$
	public static final String IMG_SEARCH_AGAIN = "icons/usearch_obj.gif"; //$NON-NLS-1$
	/**
	 * etool16 paths are the normal images, and each dtool16 path with the same file name is its
	 * _DISABLED counterpart.
	 */
	public static final String IMG_BACK_ARROW = "icons/etool16/backward_nav.gif"; //$NON-NLS-1$
	public static final String IMG_BACK_ARROW_DISABLED = "icons/dtool16/backward_nav.gif"; //$NON-NLS-1$
	public static final String IMG_FORWARD_ARROW = "icons/etool16/forward_nav.gif"; //$NON-NLS-1$
	public static final String IMG_FORWARD_ARROW_DISABLED = "icons/dtool16/forward_nav.gif"; //$NON-NLS-1$
	public static final String IMG_NEXT_ANNOTATION = "icons/etool16/next_nav.gif"; //$NON-NLS-1$
	public static final String IMG_NEXT_ANNOTATION_DISABLED = "icons/dtool16/next_nav.gif"; //$NON-NLS-1$
	public static final String IMG_PREV_ANNOTATION = "icons/etool16/prev_nav.gif"; //$NON-NLS-1$
	public static final String IMG_PREV_ANNOTATION_DISABLED = "icons/dtool16/prev_nav.gif"; //$NON-NLS-1$
	public static final String IMG_EDITING = "icons/etool16/editing_16.gif"; //$NON-NLS-1$
	public static final String IMG_EDITING_DISABLED = "icons/dtool16/editing_16.gif"; //$NON-NLS-1$
}
