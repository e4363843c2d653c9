package com.ibm.systemz.common.jface.builders.util;

import com.ibm.ftt.common.tracing.Trace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**This class brokers access to the methods on ZOSLocalBuildUtil, which is part of z/OS local project plugin. 
 * The reflective methods throw ClassNotFoundException because the z/OS Local Project plugin may
 * not be available, and this class and ZOSLocalBuildUtil are going to be using reflection.
 */
public class ZOSLocalBuildUtil {
	public static final String COPY_RIGHT =
			"  Licensed Materials - Property of IBM, 5724-T07, Copyright IBM Corp. 2014 " + //$NON-NLS-1$
					"All rights reserved.  US Government Users Restricted Rights - " + //$NON-NLS-1$
					"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
					"Contract with IBM Corp."; //$NON-NLS-1$
	
	private static ZOSLocalBuildUtil buildUtil = null;
	
	/**
	 * Returns the one shared instance, creating it on the first call; later calls return that same
	 * object.
	 */
	public static ZOSLocalBuildUtil getBuildUtil(){
		Trace.trace(ZOSLocalBuildUtil.class, "", 3, "*** com.ibm.ftt.builders.ZOSBuildUtil.getBuildUtil() begins ..."); //$NON-NLS-1$ //$NON-NLS-2$
		if (buildUtil == null){
			buildUtil = new ZOSLocalBuildUtil();
		}
		Trace.trace(ZOSLocalBuildUtil.class, "", 3, "*** com.ibm.ftt.builders.ZOSBuildUtil.getBuildUtil() ends."); //$NON-NLS-1$ //$NON-NLS-2$
		return buildUtil;
	}
	
	/**Uses reflection
	 * 
	 * @param resource
	 * @param cachedSyslib
	 * @return the IFile returned by the local build utility
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 * @throws SecurityException 
	 * @throws NoSuchMethodException 
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws ClassNotFoundException 
	 */
	public IFile createExpandedSourceUsingINCPreprocessor(IResource resource, Vector<String> cachedSyslib)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
			SecurityException, IllegalArgumentException, InvocationTargetException {
		IFile file = null;
		// The class is looked up again on every call and nothing is cached, so the local project
		// bundle can appear or disappear between calls.
		Class<?> localBuildUtilClass = loadLocalBuildUtilClass();
		// Needs a public no-argument constructor on the loaded class; any exception from that
		// constructor is passed to the caller unchanged.
		Object localBuildUtil = localBuildUtilClass.newInstance();
		// getDeclaredMethod matches the parameter types exactly (IResource, Vector) and only finds
		// methods declared on that class itself, not inherited ones.
		Method createExpandedSourceMethod = localBuildUtilClass.getDeclaredMethod("createExpandedSourceUsingINCPreprocessor", //$NON-NLS-1$
				new Class[] { IResource.class, Vector.class });
		// An exception thrown inside the target method arrives wrapped in
		// InvocationTargetException. A null result passes through the cast and is returned as
		// null.
		file = (IFile) createExpandedSourceMethod.invoke(localBuildUtil,
				new Object[] { resource, cachedSyslib });
		return file;
	}

	public Class<?> loadLocalBuildUtilClass() throws ClassNotFoundException {
		// Platform.getBundle returns null when no bundle with this ID is installed.
		Bundle localProjectBundle = Platform.getBundle("com.ibm.ftt.projects.local"); //$NON-NLS-1$
		// A missing bundle is reported as ClassNotFoundException, so callers handle it and a
		// missing class in one catch.
		if (localProjectBundle == null)
			throw new ClassNotFoundException("com.ibm.ftt.projects.local.builders.utils.ZOSLocalBuildUtil"); //$NON-NLS-1$
		return localProjectBundle.loadClass("com.ibm.ftt.projects.local.builders.utils.ZOSLocalBuildUtil"); //$NON-NLS-1$
	}


}
