/*
 * Calls one SOAP operation with request data items, maps the reply onto the declared response
 * items, and returns a new component that carries the resolved request and the mapped response.
 * Request and response live as the first and second children of one data container, and every
 * getter depends on that order. interprete resolves replaceable items from the context, copies
 * itself through Builder, gets the password from the context, invokes the operation through
 * SOAPServiceInvoker, and builds the result. When haltExecution is set and the response fails its
 * expected-value checks, it signals a stop through the execution cache but still returns the new
 * component.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItemResolver;
import com.elnetec.xatester.xaunit.data.DataItemUtil;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.util.ExpectedValueDataItemVisitor;
import com.elnetec.xatester.xaunit.util.SOAPServiceInvoker;
import com.elnetec.xatester.xaunit.util.SOAPServiceInvoker.AuthenticationType;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.impl.soap.SOAPException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.JDOMException;

public class SoapServiceComponent
        extends AbstractXaExecutable
        implements IRequiresPassword, IXaVerifyable {

    /** Component ID */
    public static final String COMPONENT_ID = "SoapService";

    /**
     * Holds exactly two data children: index 0 is "request" and index 1 is "response", in the
     * order the constructor creates them.
     */
    private final IDataContainer container;
    private final String endpointUri;
    private final String operationName;
    private final String namespaceUri;
    private final boolean haltExecution;
    private final String label;
    private final AuthenticationType authenticationType;
    private final String userId;
    /**
     * Filled from the builder's map at construction. getHeaders returns this map itself, not a
     * copy.
     */
    private final Map<String, String> headers = new HashMap<>();

    private final boolean qualifyData;

	public static class Builder
			extends AbstractXaExecutableBuilder<SoapServiceComponent, Builder> {

        private String endpointUri;
        private String operationName;
		private String namespaceUri;
		private final List<IDataItem> requestItems = new ArrayList<>();
		private final List<IDataItem> responseItems = new ArrayList<>();
        private boolean haltExecution;
        private String label;
        /**
         * Defaults to NONE, so isAuthorization is false unless a type is set explicitly.
         */
        private AuthenticationType authenticationType = AuthenticationType.NONE;
        private String userId;
        private final Map<String, String> headers = new HashMap<>();
        private boolean qualifyData;



		@Override
		public Builder fromExisting(SoapServiceComponent component) {
			// Copies every field; request and response items are read back from the container, so
			// the copy starts from this component's current data.
			return setDescription(component.description)
					.setEndpointUri(component.endpointUri)
					.setId(component.getId())
					.setNamespaceUri(component.namespaceUri)
					.setOperationName(component.operationName)
					.setRequestItems(component.getRequestItems())
					.setResponseItems(component.getResponseItems())
                    .setHaltExecution(component.haltExecution)
                    .setLabel(component.label)
                    .setAuthenticationType(component.authenticationType)
                    .setUserId(component.userId)
                    .setHeaders(component.headers)
                    .setQualifyData(component.qualifyData);
		}

        public Builder setQualifyData(boolean qualifyData) {
            this.qualifyData = qualifyData;
            return this;
        }

        public Builder addHeader(String key, String value) {
            // A null or empty key is ignored; a repeated key overwrites the earlier value.
            if (!Strings.isNullOrEmpty(key)) {
                headers.put(key, value);
            }
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            // Replaces the whole header set rather than merging into it.
            this.headers.clear();
            this.headers.putAll(headers);
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAuthenticationType(AuthenticationType authenticationType) {
            this.authenticationType = authenticationType;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setHaltExecution(boolean haltExecution) {
            this.haltExecution = haltExecution;
            return this;
        }

        public Builder setEndpointUri(String endpointUri) {
            this.endpointUri = endpointUri;
            return this;
        }

        public Builder setOperationName(String operationName) {
            this.operationName = operationName;
            return this;
        }

        public Builder setNamespaceUri(String namespaceUri) {
            this.namespaceUri = namespaceUri;
            return this;
        }

        public Builder setRequestItems(List<IDataItem> requestItems) {
            // Replaces the list rather than appending to it, which is how interprete swaps in the
            // resolved request and the mapped response.
            this.requestItems.clear();
            this.requestItems.addAll(requestItems);
            return this;
        }

        public Builder setResponseItems(List<IDataItem> responseItems) {
            this.responseItems.clear();
            this.responseItems.addAll(responseItems);
            return this;
        }

		@Override
		public SoapServiceComponent build() {
			return new SoapServiceComponent(this);
		}
	}

	public static Builder createBuilder() {
		return new Builder();
	}

	private SoapServiceComponent(Builder builder) {
		super(builder.getId());
		this.description = builder.getDescription();
		// Endpoint, operation, namespace and label are normalised from null to an empty string,
		// while userId is kept as given and may be null.
		this.endpointUri = Strings.nullToEmpty(builder.endpointUri);
		this.operationName = Strings.nullToEmpty(builder.operationName);
		this.namespaceUri = Strings.nullToEmpty(builder.namespaceUri);
		this.haltExecution = builder.haltExecution;
		this.label = Strings.nullToEmpty(builder.label);
        this.authenticationType = builder.authenticationType;
        this.userId = builder.userId;
        this.headers.putAll(builder.headers);
        this.qualifyData = builder.qualifyData;

		// The order of the two arguments fixes the container's child indexes that getRequestItems,
		// getResponseItems and interprete read.
		this.container = DataContainer.create(
				DataFactory.create("request", builder.requestItems),
				DataFactory.create("response", builder.responseItems));
		container.setParent(this);
	}

	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

	@Override
	public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor)
            throws ExecutionStoppedException {

		ILogger logger = context.getLogger();

        logger.log(COMPONENT_ID,  ILogger.Severity.INFO, "Interpreting SoapService:",
                label, " endpoint:", endpointUri," operation:", this.getOperationName(),
                "() qualifyData:", qualifyData, " namespace:", namespaceUri);

        /*
		 * Resolve input parameters
		 */
        List<IDataItem> requestItems = container.getDataChildren().get(0).getDataChildren();
        List<IDataItem> responseItems = container.getDataChildren().get(1).getDataChildren();

        logger.log(COMPONENT_ID, "Input data :", requestItems,  ILogger.Severity.VERBOSE_E);
        // The response items are resolved too, because they serve as the template that the raw
        // result is mapped onto.
        List<IDataItem> resolvedRequest = DataItemResolver.resolveReplaceable(requestItems, context);
        List<IDataItem> resolvedResponse = DataItemResolver.resolveReplaceable(responseItems, context);
        logger.log(COMPONENT_ID, "Resolved input data :", resolvedRequest,  ILogger.Severity.VERBOSE);

		// The copy keeps the original response items until setResponseItems replaces them with the
		// mapped result.
		Builder builder = SoapServiceComponent.createBuilder().fromExisting(this)
            .setRequestItems(resolvedRequest);

		try {

            final SOAPServiceInvoker invoker = new SOAPServiceInvoker(builder.endpointUri, logger, COMPONENT_ID);
            // The password is looked up per user and endpoint at call time, so it is never stored
            // in the component.
            String password = context.getPassword(builder.userId, builder.endpointUri);

			// Operation, namespace and qualifyData come from the builder, while headers,
			// authentication type and userId come from this component. These are the same values,
			// because fromExisting copied them.
			List<IDataItem> resultData =
                    invoker.invoke(
                        builder.operationName,
                        builder.namespaceUri,
                        resolvedRequest,
                        builder.qualifyData,
                        headers,
                        authenticationType,
                        userId, 
                        password);

            logger.log(COMPONENT_ID, "Result data :", resultData,  ILogger.Severity.VERBOSE_E);
            List<IDataItem> mappedResult = DataItemUtil.mapAttributesToOutput(resolvedResponse, resultData);
            logger.log(COMPONENT_ID, "Result data mapped with input attributes :", mappedResult,  ILogger.Severity.VERBOSE);

            logger.log(COMPONENT_ID, ILogger.Severity.INFO,
					"Finished interpreting Service: ", label, " operation: ", operationName);

			// The mapped result becomes the response child of the new component, and that is the
			// data verified below.
			builder.setResponseItems(mappedResult);

			SoapServiceComponent newComponent = builder.build();

            // Verification runs only when haltExecution is set. A failed check does not throw: it
            // sets the stop flag and the component is still returned.
            if (haltExecution) {
                ExpectedValueDataItemVisitor visitor = new ExpectedValueDataItemVisitor(newComponent, context);
                // The Optional is always present for this class, since getReferencableData wraps
                // the container, so get() does not fail here.
                newComponent.getReferencableData().get().accept(visitor);
                if (!visitor.isOK()) {
                    context.getLogger().log(COMPONENT_ID, ILogger.Severity.VERIFY,
                            "SoapService label:", label,
                            " contains response data that were not verified correctly");
                    logger.log(COMPONENT_ID, ILogger.Severity.VERIFY,
                        "Expected Component values verified to false, now signaling to stop the execution");
                    context.getExecutionCache().setStopExecutionNow(Optional.absent());
                }
            }
            return newComponent;

		} catch (final UnsupportedOperationException | SOAPException | JDOMException | IOException | ParseException | GeneralSecurityException e) {
			throw new ExecutionStoppedException(
                    "Unable to execute the SOAP service. " + e.getMessage(), e);

		}
	}

	@Override
	public Optional<IDataContainer> getReferencableData() {
		return Optional.of(container);
	}

	@Override
	public List<IDataItem> getChildren() {
		return container.getChildren();
	}

	@Override
	public String getEndpointUri() {
		return endpointUri;
	}

	public String getOperationName() {
		return operationName;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

	public List<IDataItem> getRequestItems() {
		// Relies on the request being child 0 of the container; getResponseItems relies on the
		// response being child 1.
		return container.getDataChildren().get(0).getDataChildren();
	}

	public List<IDataItem> getResponseItems() {
		return container.getDataChildren().get(1).getDataChildren();
	}

    public boolean isHaltExecution() {
        return haltExecution;
    }

    public String getLabel() {
        return label;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public boolean isAuthorization() {
        // Only BASIC authentication counts as requiring authorization; NONE and any other type
        // return false.
        if (authenticationType == AuthenticationType.BASIC) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isQualifyData() {
        return qualifyData;
    }
}
