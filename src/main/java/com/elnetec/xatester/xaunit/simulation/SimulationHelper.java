/*
 * Resolves mockups into simulations and renders simulation data as host XML. createMockup chooses
 * where a mockup's simulation comes from. The single-simulation createHostXML checks one
 * simulation's data against its metadata and returns its host XML string. The list variant does
 * the same for many mockups, groups them by lowercased component name, numbers the calls within
 * each group and concatenates every argument element under one Root element. Data that does not
 * conform to its metadata is logged and rejected with IllegalArgumentException.
 */
package com.elnetec.xatester.xaunit.simulation;

import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.MComponentDataSerializer;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.exceptions.MetadataConformingException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.parsers.SimulationParser;
import com.elnetec.xatester.xaunit.platforms.HostXMLMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Helper class for the creation of simulation data from meta data and a simulation.
 * 
 */
public class SimulationHelper {

    /**
     * These are the attribute names stamped on each argument element by the list variant of
     * createHostXML, which writes the same names as literals.
     */
    public final static String ATTR_CALL_NUMBER = "callNumber";
    public final static String ATTR_MODULE_NAME = "moduleName";
    public final static String ATTR_ID = "id";

    private static XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat());

    /**
     * Sources are tried in a fixed order: a simulation already attached to the mockup, then a
     * repository id looked up in the context, then a file path whose content is parsed relative to
     * the context path. A repository id with no match, or a mockup with none of the three, throws
     * IOException.
     */
    public static ISimulation createMockup(IExecutionContext context, Mockup mockup) throws JDOMException, IOException, ParseException {
        if (mockup.getSimulation().isPresent()) {
            return mockup.getSimulation().get();
        } else if (mockup.getRepositoryId().isPresent()) {
            Optional<ISimulation> simulation = context.getMockup(mockup.getRepositoryId().get());
            if (!simulation.isPresent())
                throw new IOException("There is no mockup in the context with the mockupId:" + mockup.getRepositoryId().get());
            return simulation.get();
        } else if (mockup.getFilePath().isPresent()) {
            Element rootEl = context.getExternalResourceContent(mockup.getFilePath().get());
            return SimulationParser.parse(rootEl, context.getPath());
        } else {
            throw new IOException("The mockup object must have either an id or a path");
        }

    }

    /**
     * Create complete host xml for the given simulation.
     * 
     * @throws MetadataConformingException 
     */
    public static String createHostXML(IExecutionContext context, ISimulation simulation, ILogger logger, String tag) throws MetadataConformingException {

        logger.log(tag, StringUtils.join("Creating simulation data for sub module ", simulation.getComponentName()));

        IDataContainer container = simulation.simulate(context);
        MDataContainer mData = simulation.getMDataContainer();

        // Both the container and the metadata must be non-null, otherwise IllegalArgumentException
        // names the component.
        Preconditions.checkArgument(container != null, StringUtils.join("Simulation container is not created by simulation for component ", simulation.getComponentName()));
        Preconditions.checkArgument(mData != null, StringUtils.join("Simulation metadata container is not created by simulation for component ", simulation.getComponentName()));

        Optional<MDataVerifier.Problem> problem = MDataVerifier.checkConform(mData, container);

        // On a conformance problem, both the data and the serialized metadata are logged at LOG
        // severity before throwing, so the mismatch can be inspected in the log.
        if (problem.isPresent()) {
            logger.log(tag, "Simulation data: ", container, ILogger.Severity.LOG);
            logger.log(tag, "Simulation meta data: ", MComponentDataSerializer.serialize(mData), ILogger.Severity.LOG);
            throw new IllegalArgumentException(StringUtils.join("Simulation data does not conform to its metadata definition for component ", simulation.getComponentName(), ". Problem: ", problem.get().getMessage(),
                    simulation.getComponentName()));
        }

        if (logger.isLogging(ILogger.Severity.VERBOSE)) {
            logger.log(tag, "Mockup Simulation data", container, ILogger.Severity.VERBOSE);
        }
        // The extension data is built with no settings; the returned string is the complete host
        // XML of this one simulation.
        String mockup = HostXMLMapper.toHostXMLString(mData, container, ExtensionData.createBuilder().build());
        if (logger.isLogging(ILogger.Severity.VERBOSE_E)) {
            logger.log(tag, new StringBuilder().append("Mackup Host xml:").append(mockup).toString(), ILogger.Severity.VERBOSE_E);
        }
        return mockup;

    }

    /**
     * Create complete host xml for the given mockups.
     * 
     * @throws MetadataConformingException
     * @throws IOException
     * @throws ParseException
     * @throws JDOMException
     */
    public static String createHostXML(IExecutionContext context, List<Mockup> mockups, ILogger logger, String tag) throws MetadataConformingException, JDOMException, IOException, ParseException {

        // create the simulations for all mockups
        for (Mockup mockup : mockups) {
            // Each mockup is resolved once up front so that an unresolvable one throws before any
            // grouping or XML is built; the results are discarded and each mockup is resolved
            // again in the loop below.
            createMockup(context, mockup);

        }

        // Group mockups in map by component name
        Map<String, List<Mockup>> map = new HashMap<String, List<Mockup>>();
        for (Mockup mockup : mockups) {
            // Names are lowercased, so "Calc" and "calc" share one group and the moduleName
            // attribute is written in lower case.
            String componentName = mockup.getComponentName().toLowerCase();
            if (!map.containsKey(componentName))
                map.put(componentName, Lists.newArrayList(mockup));
            else
                map.get(componentName).add(mockup);
        }

        ExtensionData extensionData = ExtensionData.createBuilder().build();

        // Create unstructured root element to have all simulations at the same
        // level
        StringBuilder builder = new StringBuilder().append("<Root>").append("\r\n");

        // Process each grouped mockups of one subprogram
        for (Map.Entry<String, List<Mockup>> entry : map.entrySet()) {
            // Call numbers restart at 1 for each group and follow list order within it; the groups
            // themselves come out in HashMap iteration order, not input order.
            int count = 1;

            // Process each mockup of the subprogram
            for (Mockup mockup : entry.getValue()) {
                
                ISimulation simulation = createMockup(context, mockup);

                IDataContainer container = simulation.simulate(context);
                MDataContainer mData = simulation.getMDataContainer();

                Preconditions.checkArgument(container != null, StringUtils.join("Simulation container is not created by simulation for component ", simulation.getComponentName()));
                Preconditions.checkArgument(mData != null, StringUtils.join("Simulation metadata container is not created by simulation for component ", simulation.getComponentName()));

                Optional<MDataVerifier.Problem> problem = MDataVerifier.checkConform(mData, container);

                if (problem.isPresent()) {
                    logger.log(tag, "Simulation data: ", container, ILogger.Severity.LOG);
                    logger.log(tag, "Simulation meta data: ", MComponentDataSerializer.serialize(mData), ILogger.Severity.LOG);
                    throw new IllegalArgumentException(StringUtils.join("Simulation data does not conform to its metadata definition for component ", simulation.getComponentName(), ". Problem: ", problem.get().getMessage()));
                }

                // Each direct child of the host XML root is one argument element; more than 15 of
                // them throws IllegalArgumentException.
                Element subrootEl = HostXMLMapper.toHostXML(mData, container, extensionData);

                // Retrieve the child elements inside the root element
                Preconditions.checkArgument(subrootEl.getChildren().size() <= 15, "Component stub cannot be used. The stub contains %s arguments and can only handle up to 15", subrootEl.getChildren().size());
                for (Element faEl : subrootEl.getChildren()) {

                    faEl.setAttribute("moduleName", entry.getKey());
                    faEl.setAttribute("callNumber", Integer.toString(count));
                    // A mockup's own id takes precedence over a generated one; e.g. the second
                    // mockup of group "calc" without an id gets id "calc2", callNumber "2" and
                    // moduleName "calc".
                    faEl.setAttribute("id", mockup.getId().isPresent()? mockup.getId().get():  new StringBuilder(entry.getKey()).append(count).toString());
                    
                    // Each argument element is serialized on its own and appended as text, so the
                    // arguments of all mockups sit side by side directly under Root.
                    String content = HostXMLMapper.toString(faEl);
                    builder.append(content).append("\n");
                }

                // Increment the call number
                count++;

            }// element

        }// group
        
        // build result xml document
        builder.append("</Root>");
        // An empty mockup list yields only the Root start tag, a line break and the end tag.
        return builder.toString();

    }

}
