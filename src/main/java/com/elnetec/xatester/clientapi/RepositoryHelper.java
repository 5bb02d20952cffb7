/*
 * Resolves the repository data an execution needs before it runs. updateRepositoryIds walks the
 * unit's AST for components, looks up each missing component id by name and environment, and loads
 * component runtime data through getComponentData. That method caches each response in the
 * caller's componentsMap, so a component is fetched at most once per map. It then loads stubs and
 * job definitions into the same ExecutionContext.Builder, and every failed server response ends
 * the run with an IOException.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.totaltest.common.logging.TotalTestLogger;
import com.elnetec.totaltest.common.logging.TotalTestLoggerFactory;
import com.elnetec.xatester.xaunit.ComponentFinderVisitor;
import com.elnetec.xatester.xaunit.ExtensionData;
import com.elnetec.xatester.xaunit.JobDefinitionIdsVisitor;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.exceptions.ComponentDoesNotExistException;
import com.elnetec.xatester.xaunit.execution.ExecutionContext;
import com.elnetec.xatester.xaunit.simulation.DataSimulation;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class RepositoryHelper {

	private final static TotalTestLogger logger = TotalTestLoggerFactory.getLogger(RepositoryHelper.class);

	/**
	 * Returns cached data when componentsMap already holds the id; otherwise fetches it, stores it
	 * under the id, and returns it. The map is read at the end in both paths, so a cached entry
	 * and a fresh one come back the same way.
	 */
	private static ComponentData getComponentData(String componentName, String componentId,
			IComponentDataService componentService, Map<String, ComponentData> componentsMap, String token,
			String authtoken) throws IOException {
		ComponentData componentData = null;
		if (componentsMap.containsKey(componentId)) {
			logger.info("Component runtime information already retrieved for component with name:{} id:{}",
					componentName, componentId);
		} else {
			logger.info("Getting runtime information about component with name:{} id:{}", componentName, componentId);
			Response<ComponentData> response = componentService.getComponentData(componentId, true, token, authtoken)
					.execute();
			if (response.isSuccessful()) {
				componentData = response.body();
				logger.info("Info got about component: {}", componentData);
				componentsMap.put(componentId, componentData);
			} else {
				// Logs the status message and the raw response before throwing, because the error
				// text built next reads the error body.
				logger.error("Unable to get information about component. " + response.message());
				logger.error(response.raw().toString());
				String errorContent = ResponseErrorHandler.getErrorMessageFromResponse(
						"Unable to get information about component. ", response);
				logger.error(errorContent);
				throw new IOException(errorContent);
			}
		}
		componentData = componentsMap.get(componentId);
		return componentData;
	}

	public static void updateRepositoryIds(ExecutionContext.Builder builder, IComponentDataService componentService,
			Map<String, ComponentData> componentsMap, String token, String authtoken)
					throws IOException, ComponentDoesNotExistException {
		ComponentFinderVisitor visitor = new ComponentFinderVisitor(builder.getXaUnit());
		builder.getXaUnit().getAST().accept(visitor);
		for (IComponent component : visitor.getComponents()) {
			// The lower-cased name is used for the id lookup, extension data and references below.
			String componentName = component.getComponentName().toLowerCase();
			if (!builder.getComponentId(componentName).isPresent()) {
				Response<List<ComponentData>> response = componentService
						.findByComponentNameAndEnvironment(builder.getEnvironment().getId(), component.getComponentName(),
								token, authtoken)
						.execute();
				if (response.isSuccessful()) {
					List<ComponentData> components = response.body();
					// Zero matches is a hard failure; with several, for example three versions, a
					// warning is logged and the id of element 0 is used.
					if (components.size() == 0) {
						throw new ComponentDoesNotExistException("No component with name: " + component.getComponentName()
						+ " exists for the environment with id:" + builder.getEnvironment().getId());
					}
					if (components.size() > 1) {
						logger.warn(
								"The component with name {} exists in {} versions in the repository. The first one found with id: {} as been chosen",
								component.getComponentName(), components.size(), components.get(0).getId());
					}
					builder.addComponentId(component.getComponentName(), components.get(0).getId());
					// Stores empty extension data under the name as written; data values are added
					// for the lower-cased name once the component data is loaded below.
					builder.addExtensionData(component.getComponentName(), ExtensionData.createBuilder().build());
				} else {
					throw new IOException(ResponseErrorHandler.getErrorMessageFromResponse(
							"Unable to get information about component. ", response));
				}
			}

			// Present here either from the builder beforehand or from the lookup above, which
			// throws instead of continuing without an id.
			String componentId = builder.getComponentId(componentName).get();
			ComponentData componentData = getComponentData(componentName, componentId, componentService, componentsMap,
					token, authtoken);
			builder.addExtensionData(componentName,
					ExtensionData.createBuilder().addValues(componentData.getDataValues()).build());
			builder.setReferences(componentName, RestToIReferenceConverter.convert(componentData.getReferences()));
			builder.setPreReferences(componentName, RestToIReferenceConverter.convert(componentData.getPreReferences()));
			for (Mockup mockup : component.getMockups()) {
				// Only stubs that carry a repository id are fetched; others are left as they are.
				if (mockup.getRepositoryId().isPresent()) {
					logger.info("Retrieving component stub used by component:{} from repository with stub id:{}",
							componentName, mockup.getRepositoryId().get());
					Response<MockupData> response = componentService
							.readMockup(mockup.getRepositoryId().get(), token, authtoken)
							.execute();
					if (response.isSuccessful()) {
						MockupData mockupData = response.body();
						// Loads data for the stubbed component, which can differ from the
						// component being tested, through the same cache.
						componentData = getComponentData(mockupData.getComponentName(), mockupData.getComponentId(),
								componentService, componentsMap, token, authtoken);
						IDataContainer container = DataContainer
								.createSimulation(RestToIDataItemConverter.convert(mockupData.getInputData()));
						// The stub input values become a simulation container, combined with the
						// stubbed component's data layout; get() requires the converted component
						// data to hold an MDataContainer.
						MDataContainer mDataContainer = RestToMDataConverter.convert(componentData.getmComponentData())
								.getMDataContainer().get();
						builder.addMockup(mockup.getRepositoryId().get(), DataSimulation.createStatic(container, mDataContainer,
								mockup.getComponentName()));

					} else {
						throw new IOException(ResponseErrorHandler.getErrorMessageFromResponse(
								"Unable to get component stub from repository for stub id:" + mockup.getId().get() + ". ",
								response));
					}
				}
			}
		}
		// Job definitions are collected from the whole AST only after every component is handled,
		// and each is fetched by id and stored with its script.
		JobDefinitionIdsVisitor jobVisitor = new JobDefinitionIdsVisitor();
		builder.getXaUnit().getAST().accept(jobVisitor);
		for (String jobDefinitionId : jobVisitor.getJobDefinitionIds()) {
			logger.info("Getting JobDefinition from repository with id:{}", jobDefinitionId);
			Response<JobDefinition> response = componentService.readJobDefinition(jobDefinitionId, token, authtoken)
					.execute();
			if (response.isSuccessful()) {
				JobDefinition jobDefinition = response.body();
				builder.addJobDefinition(com.elnetec.xatester.xaunit.data.JobDefinition.createWithId(jobDefinitionId,
						jobDefinition.getScript()));
			} else {
				throw new IOException(ResponseErrorHandler.getErrorMessageFromResponse(
						"Unable to get information about JobDefinition. ", response));
			}
		}

	}

}
