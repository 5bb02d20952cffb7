/*
 * Holds an environment's identity and settings (id, label, OS type, codepage, encoding, optional
 * credentials, data values) and runs components in a fixed order. That order is: log, fetch the
 * component metadata, verify the resolved input against it, use a matching mockup if one exists,
 * and otherwise delegate to doExecuteComponent. Scripts go straight to the interpreter. Subclasses
 * override doExecuteComponent to reach a real platform. The default here either resolves the
 * component's referencable data or returns an empty simulated container, both with exit code 0.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataItemResolver;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.ComponentDoesNotExistException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataConformingException;
import com.elnetec.xatester.xaunit.exceptions.ComponentMetadataMissingException;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.XaUnitInterpreter;
import com.elnetec.xatester.xaunit.simulation.ISimulation;
import com.elnetec.xatester.xaunit.simulation.SimulationHelper;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.JDOMException;

/**
 * Abstract class implementation of the {@link IEnvironment} interface.
 *
 */
public abstract class AbstractEnvironment implements IEnvironment {
	private String id;
	private String label;
	protected String codepage, encoding;
	private OSType os = OSType.UNKNOWN;
	private IEnvironmentType environmentType;
	/**
	 * Final but writable by subclasses, which fill it. getDataValues exposes it only through an
	 * unmodifiable view, so callers see later additions but cannot change the map themselves.
	 */
	protected final Map<String, List<String>> dataValues = new HashMap<String, List<String>>();
	/**
	 * Both credentials start absent and have no setter here, so only subclasses can supply them.
	 */
	protected Optional<String> systemUserId = Optional.absent();
	protected Optional<String> password = Optional.absent();

	/**
	 * With only an id, the label defaults to that same id.
	 */
	public AbstractEnvironment(String id) {
		this.id = id;
		this.label = id;
	}

	public AbstractEnvironment(String id, String label) {
		this.id = id;
		this.label = label;
	}

	@Override
	public Optional<String> getSystemUserId() {
		return systemUserId;
	}

	@Override
	public Optional<String> getSystemPassword() {
		return password;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public OSType getOSType() {
		return os;
	}

	/**
	 * Set the OS type
	 * 
	 * @param os the {@link OSType}
	 */
	protected void setOs(OSType os) {
		this.os = os;
	}

	@Override
	public String getEncoding() {
		return encoding;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public String getCodepage() {
		return codepage;
	}
	
	public void setCodepage(String codepage) {
		this.codepage = codepage;
	}

	/**
	 * Set the system id
	 * 
	 * @param id the system id
	 */
	protected void setId(String id) {
		this.id = id;
	}

	@Override
	public IEnvironmentType getEnvironmentType() {
		return environmentType;
	}

	/**
	 * Set the environment type
	 * 
	 * @param environmentType the {@link IEnvironmentType}
	 */
	protected void setEnvironmentType(IEnvironmentType environmentType) {
		this.environmentType = environmentType;
	}

	@Override
	public Map<String, List<String>> getDataValues() {
		// The wrapper is a read-only view over the live map, not a copy.
		return Collections.unmodifiableMap(dataValues);
	}

	@Override
	public IExecutionResult executeScript(final IExecutionContext context, final IProgressMonitor pmonitor) {
		return XaUnitInterpreter.interpret(context, pmonitor);
	}

	/**
	 * Makes two separate checks, each throwing ComponentMetadataMissingException with its own
	 * message: metadata must exist for the name, and it must carry an input data container.
	 * executeComponent relies on the second check when it calls get() on that container without
	 * testing it.
	 */
	protected MComponentData getMComponentData(final IExecutionContext context, String componentName)
			throws ComponentMetadataMissingException {
		final Optional<MComponentData> metaData = context.getMetaData(componentName);

		if (!metaData.isPresent()) {
			throw new ComponentMetadataMissingException("Component metadata is missing. Therefore component cannot be invoked");
		}

		if (!metaData.get().getMDataContainer().isPresent()) {
			throw new ComponentMetadataMissingException("Component metadata is missing for input data. Therefore component cannot be invoked");
		}

		return metaData.get();
	}

	/**
	 * Declared final so subclasses cannot bypass logging, input validation or mockup handling.
	 * They change platform behaviour only through doExecuteComponent.
	 */
	@Override
	public final IComponentResponse executeComponent(final IExecutionContext context, final IComponent component,
			final IDataContainer resolvedData, final IProgressMonitor pmonitor) throws ComponentMetadataMissingException,
			ComponentDoesNotExistException, ComponentMetadataConformingException, InvalidContextDataException, CommunicationException, InterruptedException {

		context.getLogger().log(getLabel(), "Executing module: " + component.getComponentName() + "...", ILogger.Severity.VERBOSE);

		// assume the module exists, obtain the component meta-data
		final MComponentData metaData = getMComponentData(context, component.getComponentName());

		// Ensure that the input data conforms and is in line with the meta data
		context.getLogger().log(getLabel(), "Validating Input data...", ILogger.Severity.VERBOSE);
		final MDataContainer mInput = metaData.getMDataContainer().get();
		// A present Problem means the input does not match the metadata. Execution stops before
		// any mockup or platform call is made.
		final Optional<MDataVerifier.Problem> check = MDataVerifier.checkConform(mInput, resolvedData);
		if (check.isPresent()) {
			throw new ComponentMetadataConformingException(component.getComponentName(), check.get());
		} else {
			context.getLogger().log(getLabel(), "Successfully validated Input data", ILogger.Severity.VERBOSE);
		}

		// check if we simulate the execution
		for (final Mockup mockup : component.getMockups()) {
			// Mockup names are compared case-insensitively. The first match returns at once with
			// exit code 0, so later mockups and the "Finished" log line are skipped. XML, IO and
			// parse failures while building the simulation are rethrown as
			// InvalidContextDataException.
			if (mockup.getComponentName().equalsIgnoreCase(component.getComponentName())) {
				context.getLogger().log(getLabel(), "Component execution will be simulated by a mockup", ILogger.Severity.WARNING);
				try {
					final ISimulation simulation = SimulationHelper.createMockup(context, mockup);
					return ComponentResponse.createWithDataContainer(simulation.simulate(context), 0);
				} catch (JDOMException | IOException | ParseException e) {
					throw new InvalidContextDataException("Unable to simulate component execution. " + e.getMessage(), e);
				}
			}
		}

		// Reached only when no mockup matched the component name.
		final IComponentResponse result = doExecuteComponent(context, component, metaData, resolvedData, pmonitor);

		context.getLogger().log(getLabel(), "Finished executing  module: " + component.getComponentName(), ILogger.Severity.VERBOSE);

		return result;
	}

	protected IComponentResponse doExecuteComponent(final IExecutionContext context, final IComponent component, final MComponentData metaData,
			final IDataContainer resolvedData, final IProgressMonitor pmonitor) throws CommunicationException,
			ComponentMetadataConformingException, InvalidContextDataException, InterruptedException {
		final IComponentResponse simulation = new ComponentResponse();

		// When the component carries referencable data, that data is resolved against the context
		// and returned as the response with exit code 0. If resolution stops, the
		// ExecutionStoppedException is rethrown as a CommunicationException.
		if (component.getReferencableData().isPresent()) {
			try {
				return ComponentResponse.createWithDataContainer(DataItemResolver.resolveReplaceable(component.getReferencableData().get(), context), 0);
			} catch (final ExecutionStoppedException e) {
				throw new CommunicationException("Unable to resolve data. " + e.getMessage(), e);
			}
		}

		context.getLogger().log(getLabel(), "Simulated by platform adapter. The Platform adapter instance has not implemented the doExecuteComponent() method", ILogger.Severity.WARNING);
		// Last fallback: logs a warning and answers with an empty simulated container and exit
		// code 0, so the run continues without a real platform call.
		return ComponentResponse.createWithDataContainer(DataContainer.createSimulation(Collections.emptyList()), 0);
	}
}
