/*
 * Reads the Bundle-Version attribute from the manifest of the jar or folder a class was loaded
 * from and cuts off a ".qualifier" suffix, so "1.2.3.qualifier" gives "1.2.3".
 */
package com.elnetec.xatester.xaunit.util;

import java.io.File;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class UtilityMethods {
	public static String getClassVersion(Class<?> clazz) throws Exception {
		 final String CLASSEXTENSION = ".class";

		String classPath = clazz.getResource(
				clazz.getSimpleName() + CLASSEXTENSION).toString();
		String classFolder;
		// For a jar URL the part up to and including "!" names the archive root, so appending the
		// manifest path gives a jar:...!/META-INF/MANIFEST.MF URL.
		if (classPath.startsWith("jar")) {
			// A JAR path
			classFolder = classPath.substring(0,
					classPath.lastIndexOf("!") + 1);
		} else {
			// Otherwise the class's package path and the character before it are cut from the URL,
			// and two further segments are dropped to reach the folder expected to hold META-INF.
			String clzName = clazz.getName().replace('.', File.separatorChar)
					+ CLASSEXTENSION;
			String fullClassPath = classPath.substring(0, classPath.length()
					- clzName.length() - 1);
			IPath classFolderPath = new Path(fullClassPath);
			classFolder = classFolderPath.removeLastSegments(2).toString();
		}
		String manifestPath = classFolder.toString() + "/META-INF/MANIFEST.MF";
		Manifest manifest = new Manifest(new URL(manifestPath).openStream());
		Attributes attrs = manifest.getMainAttributes();
		String version = attrs.getValue("Bundle-Version");
		if (version.indexOf(".qualifier") != -1) {
			return version.substring(0, version.indexOf(".qualifier"));
		}
		
		return version;
  }
}
