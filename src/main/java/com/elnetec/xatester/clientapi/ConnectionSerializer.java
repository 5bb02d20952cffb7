/*
 * Converts Connection lists to and from an XML document with a Connections root and one Connection
 * element per entry, and loads a connection's JCL skeleton files from disk. serialize writes only
 * a subset of the fields; parse reads that subset back and sets fixed defaults for OS, version,
 * user home root, job info strategy and encoding, so those settings do not survive a round trip.
 * parseSkeletons needs the connection's skeleton directory set, and stores its result on the
 * connection as well as returning it.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.util.JCLGenerator;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ConnectionSerializer {

	public static String serialize(List<Connection> connections) {

		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

		Element root = new Element("Connections");

		for (Connection connection : connections) {
			Element connEl = new Element("Connection");
			root.addContent(connEl);

			connEl.addContent(new Element("id").setText(connection.getId()));
			connEl.addContent(new Element("ipaddress")
					.setText(connection.getIpaddress()));
			connEl.addContent(new Element("port").setText(Integer
					.toString(connection.getPort())));
			connEl.addContent(new Element("socketType").setText(connection
					.getSocketType().name()));
			connEl.addContent(new Element("databaseUri").setText(connection
					.getDatabaseUri()));
			connEl.addContent(new Element("databaseDriver").setText(connection
					.getDatabaseDriver()));
			connEl.addContent(new Element("databaseName").setText(connection
					.getDatabaseName()));
			connEl.addContent(new Element("description").setText(connection
					.getDescription()));
			connEl.addContent(new Element("label").setText(connection
					.getLabel()));
			connEl.addContent(new Element("skeletonDir").setText(connection
					.getSkeletonDir()));

			// A null qualifier is written as an empty element, so parse reads it back as an empty
			// string, not null.
			connEl.addContent(new Element("datasethlq").setText(Strings
					.nullToEmpty(connection.getDatasetHighLevelQualifier())));

			Element propEl = new Element("jclproperties");
			connEl.addContent(propEl);

			for (Map.Entry<String, String> entry : connection
					.getSkeletonProperties().entrySet()) {
				propEl.addContent(new Element("property").setAttribute("key",
						entry.getKey()).setAttribute("value", entry.getValue()));
			}
		}

		return outputter.outputString(root);
	}

	public static List<Connection> parse(String input) throws JDOMException,
			IOException {
		// The string is encoded as UTF-8 before parsing.
		return parse(IOUtils.toInputStream(input, "UTF-8"));
	}

	public static List<Connection> parse(InputStream input)
			throws JDOMException, IOException {

		List<Connection> connections = new ArrayList<Connection>();

		SAXBuilder builder = new SAXBuilder();
		// external entities are not resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		Document doc = builder.build(input);

		// Children with other names under the root are ignored, and the root's own name is not
		// checked.
		for (Element element : doc.getRootElement()
				.getChildren("Connection")) {
			Connection connection = new Connection();
			connections.add(connection);

			connection.setId(element.getChildText("id"));
			connection.setIpaddress(element.getChildText("ipaddress"));
			// A missing or non-numeric port throws NumberFormatException; socketType must match an
			// enum constant name exactly or valueOf throws.
			connection.setPort(Integer.parseInt(element.getChildText("port")));
			connection.setSocketType(IEnvironment.SocketType.valueOf(element
					.getChildText("socketType")));
			connection.setDatabaseUri(element.getChildText("databaseUri"));
			connection.setDatabaseDriver(element.getChildText("databaseDriver"));
			connection.setDatabaseName(element.getChildText("databaseName"));
			connection.setDescription(element.getChildText("description"));
			connection.setLabel(element.getChildText("label"));
			connection.setSkeletonDir(element.getChildText("skeletonDir"));
			// The datasetHQL element wins when present; otherwise datasethlq, the name serialize
			// writes, is used.
			connection
					.setDatasetHighLevelQualifier(element
							.getChildText("datasetHQL") != null ? element
							.getChildText("datasetHQL") : element
							.getChildText("datasethlq"));

			Element propertiesEl = element.getChild("jclproperties");
			if (propertiesEl != null) {
				for (Element propEl : propertiesEl.getChildren("property")) {

					String key = propEl.getAttributeValue("key");
					String value = propEl.getAttributeValue("value");

					// Properties with a null or empty key are dropped; a missing value is stored
					// as an empty string.
					if (!Strings.isNullOrEmpty(key))
						connection.getSkeletonProperties().put(key,
								Strings.nullToEmpty(value));
				}
			}

			// defaults
			connection.setOs(IEnvironment.OSType.ZOS);
			connection.setVersion(IEnvironment.Version.NEWEST.name());
			connection.setUserhomeRoot("/dummy/userdir");
			connection.setJobInfoStrategy(Connection.JESStrategyType.Z_OS_AGENT);
			connection.setEncoding("ISO8859-1");
		}

		return connections;

	}

	/**
	 * Resolves skeletonDir against rootDir and reads JobCard.jcl and TTTRUNNER.jcl from it as
	 * UTF-8, passing each through JCLGenerator.clean. Example: rootDir /ws with skeletonDir skel
	 * reads /ws/skel/JobCard.jcl and /ws/skel/TTTRUNNER.jcl. A missing directory or file throws
	 * IllegalArgumentException naming the path.
	 */
	public static Map<IEnvironment.SkeletonType, String> parseSkeletons(
			IPath rootDir, Connection connection) throws IOException {

		final IPath skeletonDir = rootDir.append(connection.getSkeletonDir());
		Preconditions.checkArgument(skeletonDir.toFile().exists(),
				"Skeleton dir does not exist:" + skeletonDir.toString()
						+ ". Check the Connection settings");

		Map<IEnvironment.SkeletonType, String> map = new HashMap<IEnvironment.SkeletonType, String>();

		final IPath jobCardPath = skeletonDir.append(
				IEnvironment.SkeletonType.JobCard.name()).addFileExtension(
				"jcl");

		Preconditions.checkArgument(jobCardPath.toFile().exists(),
				"Skeleton file does not exist:" + jobCardPath.toString()
						+ ". Check the Connection settings");
		map.put(IEnvironment.SkeletonType.JobCard, JCLGenerator.clean(FileUtils
				.readFileToString(jobCardPath.toFile(), "UTF-8")));

		final IPath runnerPath = skeletonDir.append(
				IEnvironment.SkeletonType.TTTRUNNER.name()).addFileExtension(
				"jcl");

		Preconditions.checkArgument(runnerPath.toFile().exists(),
				"Skeleton file does not exist:" + runnerPath.toString()
						+ ". Check the Connection settings");

		map.put(IEnvironment.SkeletonType.TTTRUNNER, JCLGenerator.clean(FileUtils
				.readFileToString(runnerPath.toFile(), "UTF-8")));

		// Replaces the connection's skeleton map with this new one, which holds only these two
		// types.
		connection.setSkeletons(map);

		return map;

	}

}
