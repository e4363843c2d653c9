package com.ibm.systemz.common.jface.editor.includedfile;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This singleton can manage a set of included file mappings and load/store to an xml file.
 */
public class IncludedFileEditManager {

	/**
	 * Stored in the plugin state location by store and read back by load.
	 */
	private static final String FILENAME = "includeFileMappings.xml";
	private static final String MAPPINGS = "mappings";
	private static final String MAPPING = "mapping";
	private static final String INCLUDEDFILE = "includedFilePath";
	private static final String COMPLETEPROGRAMFILE = "completeProgramFilePath";
	private static final String NEWLINE = System.getProperty("line.separator");
	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String MAPPINGS_ELEMENT_BEGIN = "<" + MAPPINGS + ">";
	private static final String MAPPINGS_ELEMENT_END = "</" + MAPPINGS + ">";
	/**
	 * The {0} and {1} placeholders are filled by Messages.bind with escaped paths.
	 */
	private static final String MAPPING_ELEMENT = "  <"
			+ MAPPING + " " + INCLUDEDFILE + "=\"{0}\"" + " "
			+ COMPLETEPROGRAMFILE + "=\"{1}\"" + "/>";
	/**
	 * Created lazily on the first call to getInstance.
	 */
	private static IncludedFileEditManager instance = null;
	/**
	 * All three maps are keyed by IPath.toString(). Only fragmentMap is written by store; load
	 * fills both fragmentMap and absoluteFragmentMap.
	 */
	private HashMap<String, String> fragmentMap = new HashMap<String, String>();
	private HashMap<String, String> absoluteFragmentMap = new HashMap<String, String>();
	/**
	 * Entries here are dropped after one lookup through getCompleteProgramFile(path, true).
	 */
	private HashMap<String, String> temporaryFragmentMap = new HashMap<String, String>();

	private HashSet<String> contentTypeIds = new HashSet<String>();
	private HashSet<IPathAdapter> pathAdapters = new HashSet<IPathAdapter>();

	public static IncludedFileEditManager getInstance() {
		if (instance == null) {
			instance = new IncludedFileEditManager();
		}
		return instance;
	}

	private IncludedFileEditManager() {
		super();
	}

	public void addFragmentMapping(IPath programFragmentPath,
			IPath completeProgramPath) throws IncludedFileEditException {

		/*
		 * The included file must be a type we support.
		 */
		if (isSupportedProgramFragment(programFragmentPath)) {

			/*
			 * Add the mapping to the map, first from the path and then
			 * an IFile (if we can adapt to one).
			 */
			fragmentMap.put(pathToString(programFragmentPath),
					pathToString(completeProgramPath));

			// Only the first adapter that resolves the path adds a second key, its workspace full
			// path, so lookups work with either form. pathAdapters is a HashSet, so when several
			// adapters resolve the path, which one is used is unspecified.
			Iterator<IPathAdapter> itr = pathAdapters.iterator();
			while (itr.hasNext()) {
				IPathAdapter adapter = itr.next();
				IFile file = adapter.adapt(programFragmentPath);
				if (file != null) {
					fragmentMap.put(pathToString(file.getFullPath()),
									pathToString(completeProgramPath));
					break;
				}
			}
		} else {
			/*
			 * We don't support the content type of the included file.
			 */
			throw new IncludedFileEditException(Messages.bind(
					Messages.Error_IncludedFileContentType,
					programFragmentPath.toString()));
		}
	}

	public void addAbsoluteFragmentMapping(IPath programFragmentPath,
			IPath completeProgramPath) throws IncludedFileEditException {

		/*
		 * The included file must be a type we support.
		 */
		if (isSupportedProgramFragment(programFragmentPath)) {

			/*
			 * Add the mapping to the map, first from the path and then
			 * an IFile (if we can adapt to one).
			 */
			absoluteFragmentMap.put(pathToString(programFragmentPath),
					pathToString(completeProgramPath));

			Iterator<IPathAdapter> itr = pathAdapters.iterator();

			while (itr.hasNext()) {
				IPathAdapter adapter = itr.next();
				IFile file = adapter.adapt(programFragmentPath);
				if (file != null) {
					absoluteFragmentMap.put(pathToString(file.getFullPath()),
											pathToString(completeProgramPath));
					break;
				}
			}
		} else {
			/*
			 * We don't support the content type of the included file.
			 */
			throw new IncludedFileEditException(Messages.bind(
					Messages.Error_IncludedFileContentType, programFragmentPath
							.toString()));
		}
	}

	public void removeFragmentMapping(IPath programFragmentPath) {

		/*
		 * Remove the mapping from the map, first from the path and then
		 * an IFile (if we can adapt to one).
		 */
		fragmentMap.remove(pathToString(programFragmentPath));
		// Removal covers the workspace-path key only through adapters registered at the time of
		// this call.
		Iterator<IPathAdapter> itr = pathAdapters.iterator();
		while (itr.hasNext()) {
			IPathAdapter adapter = itr.next();
			IFile file = adapter.adapt(programFragmentPath);
			if (file != null) {
				fragmentMap.remove(pathToString(file.getFullPath()));
				break;
			}
		}

	}
	
	public void removeAbsoluteFragmentMapping(IPath programFragmentPath) {

		/*
		 * Remove the mapping from the map, first from the path and then
		 * an IFile (if we can adapt to one).
		 */
		absoluteFragmentMap.remove(pathToString(programFragmentPath));
		Iterator<IPathAdapter> itr = pathAdapters.iterator();
		while (itr.hasNext()) {
			IPathAdapter adapter = itr.next();
			IFile file = adapter.adapt(programFragmentPath);
			if (file != null) {
				absoluteFragmentMap.remove(pathToString(file.getFullPath()));
				break;
			}
		}

	}

	public void addTemporaryFragmentMapping(IPath programFragmentPath,
			IPath completeProgramPath) throws IncludedFileEditException {
		/*
		 * The included file must be a type we support.
		 */
		if (isSupportedProgramFragment(programFragmentPath)) {
			/*
			 * Add the mapping to the map.
			 */
			temporaryFragmentMap.put(pathToString(programFragmentPath),
					pathToString(completeProgramPath));
		} else {
			/*
			 * We don't support the content type of the included file.
			 */
			throw new IncludedFileEditException(
					"The content type of program fragment file " //$NON-NLS-1$
							+ programFragmentPath.toString()
							+ " is not supported."); //$NON-NLS-1$
		}
	}

	public void removeTemporaryFragmentMapping(IPath programFragmentPath) {
		temporaryFragmentMap.remove(pathToString(programFragmentPath));
	}

	/**
	 * Returns the path of the complete program file mapped to the specified
	 * included file.
	 */
	public IPath getCompleteProgramFilePath(IPath programFragmentPath) {
		// Returns null when there is no mapping.
		return stringToPath(fragmentMap.get(pathToString(programFragmentPath)));
	}
	
	
	public IPath getAbsoluteProgramFilePath(IPath programFragmentPath) {
		return stringToPath(absoluteFragmentMap.get(pathToString(programFragmentPath)));
	}

	public IFile getCompleteProgramFile(IPath programFragmentPath) {
		return getCompleteProgramFile(programFragmentPath, false);
	}

	/**
	 * Returns the complete program file mapped to the specified included
	 * file, optionally falling back to the temporary mappings.
	 */
	public IFile getCompleteProgramFile(IPath programFragmentPath,
			boolean checkTemporaries) {
		IFile completeProgramFile = null;
		IPath completeProgramPath = stringToPath(fragmentMap
				.get(pathToString(programFragmentPath)));
		// Temporary mappings are consulted only when no permanent mapping exists. The temporary
		// key is removed even if no adapter resolves the path.
		if (completeProgramPath != null) {
			Iterator<IPathAdapter> itr = pathAdapters.iterator();
			while (itr.hasNext()) {
				IPathAdapter adapter = itr.next();
				completeProgramFile = adapter.adapt(completeProgramPath);
				if (completeProgramFile != null) {
					break;
				}
			}
		} else if (checkTemporaries) {
			completeProgramPath = stringToPath(temporaryFragmentMap
					.get(pathToString(programFragmentPath)));
			if (completeProgramPath != null) {
				Iterator<IPathAdapter> itr = pathAdapters.iterator();
				while (itr.hasNext()) {
					IPathAdapter adapter = itr.next();
					completeProgramFile = adapter.adapt(completeProgramPath);
					if (completeProgramFile != null) {
						break;
					}
				}
			}
			/*
			 * Remove the key so that we don't hang onto unused mappings
			 * forever.
			 */
			temporaryFragmentMap.remove(pathToString(programFragmentPath));
		}
		return completeProgramFile;

	}

	/**
	 * Returns the remote edit object of the complete program mapped to the
	 * specified program fragment, as provided by the first path adapter that
	 * returns one.
	 */
	public Object getRemoteEditObject(IPath programFragmentPath) {
		Object editObject = null;
		IPath completeProgramPath = stringToPath(fragmentMap
				.get(pathToString(programFragmentPath)));
		if (completeProgramPath != null) {
			Iterator<IPathAdapter> itr = pathAdapters.iterator();
			while (itr.hasNext()) {
				IPathAdapter adapter = itr.next();
				editObject = adapter.getRemoteEditObject(completeProgramPath);
				if (editObject != null) {
					break;
				}
			}
		}
		return editObject;
	}

	public void registerContentType(String contentTypeId) {
		contentTypeIds.add(contentTypeId);
	}

	public void registerPathAdapter(IPathAdapter adapter) {
		pathAdapters.add(adapter);
	}

	/**
	 * Determine if this path has a file extension supported as an included
	 * file.
	 */
	private boolean isSupportedProgramFragment(IPath programFragmentPath) {
		boolean supported = false;

		// A path without a file extension is never supported. Extensions match case-insensitively
		// against the extension specs of registered content types; unknown type IDs are skipped.
		if (programFragmentPath != null
				&& programFragmentPath.getFileExtension() != null) {
			String fileExtension = programFragmentPath.getFileExtension();
			IContentTypeManager contentTypeMgr = Platform
					.getContentTypeManager();
			Iterator<String> itr = contentTypeIds.iterator();
			while (itr.hasNext()) {
				String typeID = itr.next();
				IContentType contentType = contentTypeMgr
						.getContentType(typeID);
				if (contentType != null) {
					String[] fileTypes = contentType
							.getFileSpecs(IContentType.FILE_EXTENSION_SPEC);
					for (String fileType : fileTypes) {

						if (fileExtension.equalsIgnoreCase(fileType)) {
							supported = true;
							break;
						}
					}
					if (supported) {
						break;
					}
				}
			}
		}
		return supported;
	}

	private IPath stringToPath(String pathString) {
		IPath path = null;
		String file = null;
		if (pathString != null) {
			// 8 and 9 are the lengths of "logical:" and "physical:". The prefix becomes the path's
			// device, so "logical:/a/b" turns into device "logical:" with path "/a/b".
			if (pathString.startsWith("logical:")) //$NON-NLS-1$
			{
				file = pathString.substring(8); // strip the "logical:" prefix
				path = new Path("logical:", file).makeAbsolute(); //$NON-NLS-1$
			} else if (pathString.startsWith("physical:")) //$NON-NLS-1$
			{
				file = pathString.substring(9); // strip the "physical:" prefix
				path = new Path("physical:", file).makeAbsolute(); //$NON-NLS-1$
			} else {
				path = new Path(pathString).makeAbsolute();
			}
		}
		return path;
	}

	private String pathToString(IPath path) {
		String pathString = null;
		if (path != null) {
			pathString = path.toString();
		}
		return pathString;
	}

	/**
	 * Public check whether an included file path is supported; a
	 * NullPointerException during the check yields false.
	 */
	public boolean isSupportedProgramFragmentPath(IPath programFragmentPath)
			throws NullPointerException {
		boolean rc = false;
		try {
			rc = isSupportedProgramFragment(programFragmentPath);
		} catch (NullPointerException nullPointerException) {
			// getStackTrace neither prints nor rethrows, so a NullPointerException simply yields
			// false.
			nullPointerException.getStackTrace();
		}

		return rc;
	}

	/**
	 * Merges into the existing maps: entries with the same key are replaced, and nothing is
	 * cleared. If the file does not exist, nothing happens.
	 */
	public void load() {
		// Read the file (if it exists)
		IPath path = JFacePlugin.getDefault().getStateLocation();
		File file = path.append(FILENAME).toFile();
		FileInputStream fis = null;

		if (file.exists()) {
			try {
				fis = new FileInputStream(file);
				InputSource inSource = new InputSource(fis);
				DocumentBuilderFactory docBuilder = DocumentBuilderFactory
						.newInstance();
				// Do not resolve doctypes or external entities
				try {
					// Rejecting any DOCTYPE rules out entity expansion. When the parser lacks this
					// feature, entity reference expansion is turned off instead.
					docBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				} catch (ParserConfigurationException e) {
					docBuilder.setExpandEntityReferences(false);
				}
				DocumentBuilder parser = docBuilder.newDocumentBuilder();
				Document doc = parser.parse(inSource);
				Element mappingsElement = doc.getDocumentElement();
				if (mappingsElement != null
						&& mappingsElement.getTagName().equals(MAPPINGS)) {
					NodeList mappingElements = mappingsElement
							.getElementsByTagName(MAPPING);
					if (mappingElements != null) {
						for (int i = 0; i < mappingElements.getLength(); i++) {
							Element mappingElement = (Element) mappingElements
									.item(i);
							String includedFile = mappingElement
									.getAttribute(INCLUDEDFILE);
							String completeFile = mappingElement
									.getAttribute(COMPLETEPROGRAMFILE);
							if (includedFile != null && completeFile != null) {
									fragmentMap.put(includedFile, completeFile);
									absoluteFragmentMap.put(includedFile, completeFile);
							}
						}
					}
				}
			} catch (Exception ex) {
				// Any parse failure is logged. Mappings read before the failure stay in the maps.
				LogUtil.log(IStatus.ERROR, ex.getMessage(), JFacePlugin.PLUGIN_ID, ex);
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Only fragmentMap is persisted, so absolute and temporary mappings added at runtime are not
	 * written.
	 */
	public void store() {
		// Write the file
		IPath path = JFacePlugin.getDefault().getStateLocation();
		File file = path.append(FILENAME).toFile();
		if (file.exists()) {
			file.delete();
		}
		FileWriter writer = null;
		try {
			// Written as UTF-8 to agree with the encoding declared in HEADER.
			writer = new FileWriter(file, StandardCharsets.UTF_8);			
			String contents = HEADER + NEWLINE;
			
			contents += MAPPINGS_ELEMENT_BEGIN + NEWLINE;
			
			Iterator<String> fragments = fragmentMap.keySet().iterator();
			while (fragments.hasNext()) {
				String fragment = fragments.next();
				if (fragment != null && fragmentMap.get(fragment) != null) {
					// Escaped so that quotes, ampersands and angle brackets in paths keep the
					// attribute well formed; the parser unescapes them on load.
					contents += Messages.bind(MAPPING_ELEMENT, escapeXml(fragment),
							escapeXml(fragmentMap.get(fragment)))
							+ NEWLINE;
				}
			}
			contents += MAPPINGS_ELEMENT_END + NEWLINE;
			writer.write(contents);
		} catch (Exception e) {
			LogUtil.log(IStatus.ERROR, e.getMessage(), JFacePlugin.PLUGIN_ID, e);
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Escapes characters that are not allowed in an XML attribute value.
	 */
	private String escapeXml(String value) {
		// "&" must be replaced first. Otherwise, the "&" in entities produced by the later
		// replacements would be escaped again, turning "<" into "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

}
