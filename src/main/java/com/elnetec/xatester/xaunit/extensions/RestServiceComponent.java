/*
 * Models one REST call as a test component that can be executed and verified. A nested builder
 * collects the request settings and the expected results. interprete copies the receiver into a
 * fresh builder and substitutes context variables into the body, expected body, endpoint, header
 * values and query parameter values. It then invokes the service and builds a new component that
 * also carries the response status, reason, headers and body. That new component is checked by
 * verifyResponse (exact body match) and verifyStatusCode (a plain integer or an expression over
 * 'value'); each failure is stored in the execution cache and, when haltExecution is set, triggers
 * a stop signal.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.IVerificationResult.VerifyType;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.util.Expression;
import com.elnetec.xatester.xaunit.util.RestServiceInvoker;
import com.elnetec.xatester.xaunit.util.RestServiceInvoker.RestResponse;
import com.elnetec.xatester.xaunit.util.SOAPServiceInvoker.AuthenticationType;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IntegerValidator;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * interprete never modifies the receiver: it returns a separate instance that holds the response
 * fields, so the configured component stays reusable for later runs.
 */
public class RestServiceComponent extends AbstractXaExecutable implements IRequiresPassword, IXaVerifyable
{
    /**
     * Used both as the language type id returned by getLangTypeId and as the source tag on every
     * log line this class writes.
     */
    public static final String COMPONENT_ID = "RestService";

    private String body;
    private HTTPType httpType;
    /**
     * Either a plain integer that must equal the status code exactly, or an expression that
     * mentions 'value'; verifyStatusCode picks the mode by checking whether the text contains
     * "value".
     */
    private String statusCodeVerify;
    /**
     * Expected response body; a null or empty value disables body verification in interprete.
     */
    private String responseVerify;
    /**
     * The response fields stay at their defaults (null, 0, null) until a component is built by
     * interprete or copied from one that was.
     */
    private String response;
    private int responseStatusCode;
    private String responseReasonPhrase;

    /**
     * Never null, because the constructor turns a null builder value into an empty string.
     */
    private final String endpointUri;
    private final boolean haltExecution;
    private final String label;
    private final AuthenticationType authenticationType;
    private final String userId;

    /** Request Headers */
    private final Map<String, String> headers = new HashMap<>();

    public static class Builder extends AbstractXaExecutableBuilder<RestServiceComponent, Builder>
    {
        private String body;
        private HTTPType httpType = HTTPType.GET;
        /**
         * With the default, status 204 gives "true" and passes, while 301 or 404 fail the check.
         */
        private String statusCodeVerify = "value>=200 && value<300";
        private String response;
        private String responseVerify;
        private int responseStatusCode;
        private String responseReasonPhrase;
        private String endpointUri;
        private boolean haltExecution;
        private String label;
        /**
         * NONE unless set; isAuthorization reports true only for BASIC.
         */
        private AuthenticationType authenticationType = AuthenticationType.NONE;
        private String userId;

        /** Request Headers */
        private final Map<String, String> headers = new HashMap<>();
        /** Request Query parameters */
        private final Map<String, String> parameters = new HashMap<>();

        /** Response Headers */
        private final Map<String, String> responseHeaders = new HashMap<>();

        /**
         * Copies every field, including the response data and response headers, so a builder made
         * from an executed component reproduces it. The maps are copied with clear and putAll, so
         * later builder edits do not touch the source component's maps.
         */
        @Override
        public Builder fromExisting(RestServiceComponent component)
        {
            return this.setDescription(component.description).setBody(component.body).setHttpType(component.httpType).setResponse(component.response)
                    .setEndpointUri(component.endpointUri).setId(component.getId()).setHaltExecution(component.haltExecution)
                    .setLabel(component.label).setAuthenticationType(component.authenticationType).setUserId(component.userId)
                    .setHeaders(component.headers).setStatusCodeVerify(component.statusCodeVerify).setResponseHeaders(component.responseHeaders)
                    .setParameters(component.parameters).setResponseStatusCode(component.responseStatusCode)
                    .setResponseReasonPhrase(component.responseReasonPhrase).setResponseVerify(component.responseVerify);
        }

        /**
         * Only changes the builder, which interprete uses to swap the raw expected body for the
         * substituted one.
         */
        public Builder setResponseVerify(String responseVerify)
        {
            this.responseVerify = responseVerify;
            return this;
        }

        /**
         * Can be either an expression using the 'value' parameter or a plain integer.
         * @param statusCodeVerify expression to verify that the returned status code is acceptable.
         * @return the same builder instance.
         */
        public Builder setStatusCodeVerify(String statusCodeVerify)
        {
            // interprete skips the status check when this is null or empty, but verifyResult calls
            // verifyStatusCode without that guard.
            this.statusCodeVerify = statusCodeVerify;
            return this;
        }

        public Builder setBody(String body)
        {
            this.body = body;
            return this;
        }

        public Builder setResponse(String response)
        {
            this.response = response;
            return this;
        }

        public Builder setResponseReasonPhrase(String responseReasonPhrase)
        {
            this.responseReasonPhrase = responseReasonPhrase;
            return this;
        }

        /**
         * Stored as given; getReferencableData later renders it as decimal text, for example 404
         * becomes "404".
         */
        public Builder setResponseStatusCode(int responseStatusCode)
        {
            this.responseStatusCode = responseStatusCode;
            return this;
        }

        public Builder setHttpType(HTTPType httpType)
        {
            this.httpType = httpType;
            return this;
        }

        public Builder addHeader(String key, String value)
        {
            // Null or empty keys are silently ignored; a repeated key replaces the earlier value,
            // which interprete relies on to overwrite copied header values with substituted ones.
            if (!Strings.isNullOrEmpty(key))
            {
                this.headers.put(key, value);
            }
            return this;
        }

        public Builder addParameter(String key, String value)
        {
            // Same rule as addHeader: empty keys are dropped and a repeated key overwrites, so
            // substituted query values replace the copied raw ones.
            if (!Strings.isNullOrEmpty(key))
            {
                this.parameters.put(key, value);
            }
            return this;
        }

        public Builder addResponseHeader(String key, String value)
        {
            // Null or empty header names are skipped; names are kept exactly as given, so lookups
            // stay case sensitive.
            if (!Strings.isNullOrEmpty(key))
            {
                this.responseHeaders.put(key, value);
            }
            return this;
        }

        public Builder setHeaders(Map<String, String> headers)
        {
            // Replaces the whole header set instead of merging into it, so headers added earlier
            // on this builder are discarded.
            this.headers.clear();
            this.headers.putAll(headers);
            return this;
        }

        public Builder setParameters(Map<String, String> parameters)
        {
            this.parameters.clear();
            this.parameters.putAll(parameters);
            return this;
        }

        public Builder setResponseHeaders(Map<String, String> headers)
        {
            // Used in interprete with the invoker's response headers, so the built component holds
            // only the headers of the latest response.
            this.responseHeaders.clear();
            this.responseHeaders.putAll(headers);
            return this;
        }

        public Builder setUserId(String userId)
        {
            this.userId = userId;
            return this;
        }

        public Builder setAuthenticationType(AuthenticationType authenticationType)
        {
            this.authenticationType = authenticationType;
            return this;
        }

        public Builder setLabel(String label)
        {
            this.label = label;
            return this;
        }

        public Builder setHaltExecution(boolean haltExecution)
        {
            this.haltExecution = haltExecution;
            return this;
        }

        public Builder setEndpointUri(String endpointUri)
        {
            this.endpointUri = endpointUri;
            return this;
        }

        @Override
        public RestServiceComponent build()
        {
            // The constructor copies the builder's maps, so the builder can keep being changed or
            // reused after build without affecting the built component.
            return new RestServiceComponent(this);
        }
    }

    /**
     * @return an object to be able to build component of this type.
     */
    public static Builder createBuilder()
    {
        return new Builder();
    }

    public static enum HTTPType
    {
        /**
         * Passed unchanged to RestServiceInvoker.invoke as the request method.
         */
        POST, GET, PUT, DELETE
    };

    /** Query Parameters */
    private final Map<String, String> parameters = new HashMap<>();
    /**
     * Response Headers. Header names are case sensitive.
     */
    private final Map<String, String> responseHeaders = new HashMap<>();

    private RestServiceComponent(Builder builder)
    {
        // The id comes from the builder. getReferencableData exposes data only when this id is
        // present.
        super(builder.getId());
        this.description = builder.getDescription();
        // Only the endpoint and the label are normalised to an empty string; body, userId, the
        // verify texts and the response fields keep null.
        this.endpointUri = Strings.nullToEmpty(builder.endpointUri);
        this.haltExecution = builder.haltExecution;
        this.label = Strings.nullToEmpty(builder.label);
        this.authenticationType = builder.authenticationType;
        this.userId = builder.userId;
        // Copies the entries rather than sharing the builder's map, so each built component owns
        // its own maps.
        this.headers.putAll(builder.headers);
        this.statusCodeVerify = builder.statusCodeVerify;
        this.body = builder.body;
        this.httpType = builder.httpType;
        this.response = builder.response;
        this.responseStatusCode = builder.responseStatusCode;
        this.responseReasonPhrase = builder.responseReasonPhrase;
        this.responseHeaders.putAll(builder.responseHeaders);
        this.parameters.putAll(builder.parameters);
        this.responseVerify = builder.responseVerify;
    }

    @Override
    public String getLangTypeId()
    {
        return COMPONENT_ID;
    }

    @Override
    public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException
    {
        ILogger logger = context.getLogger();
        // Logged before any substitution, so this line shows the raw endpoint, including any
        // variable placeholders.
        logger.log(COMPONENT_ID, Severity.INFO, "Interpreting RestService: ", this.label, " endpoint: ", this.endpointUri);

        // Check if variable substitution is needed.
        Builder builder = createBuilder().fromExisting(this);

        if (VariableSubstitution.containsVariable(this.body))
        {
            try
            {
                builder.setBody(VariableSubstitution.substituteVariables(this.body, context));
                logger.log(COMPONENT_ID, Severity.VERBOSE, "Request body after variable substitution :\n", builder.body);
            }
            catch (InvalidContextDataException | InvalidDataPathException e)
            {
                // A body that cannot be resolved stops the run, because sending an unresolved
                // placeholder would make the request meaningless.
                throw new ExecutionStoppedException("Unable to substitute variables in the body content. " + e.getMessage(), e);
            }
        }

        // Unlike the other substitutions, a failure here only logs a warning and keeps the raw
        // text, so an expected body that really contains a placeholder-like literal can still be
        // matched.
        if (!Strings.isNullOrEmpty(this.responseVerify) && VariableSubstitution.containsVariable(this.responseVerify))
        {
            try
            {
                builder.setResponseVerify(VariableSubstitution.substituteVariables(this.responseVerify, context));
                logger.log(COMPONENT_ID, Severity.VERBOSE, "Expected response body after variable substitution :\n", builder.responseVerify);
            }
            catch (InvalidContextDataException | InvalidDataPathException e)
            {
                logger.log(COMPONENT_ID, Severity.WARNING, "The verification response message contains variable substitutions "
                        + "that could not be substituted. This might be fine if it is intended to contain ${<var>} in the result. "
                        + "Message: " + e.getMessage());
                builder.setResponseVerify(this.responseVerify);
            }
        }

        // The substituted endpoint is used both for the invocation and for the password lookup
        // below.
        if (VariableSubstitution.containsVariable(this.endpointUri))
        {
            try
            {
                builder.setEndpointUri(VariableSubstitution.substituteVariables(this.endpointUri, context));
                logger.log(COMPONENT_ID, Severity.VERBOSE, "Endpoint URI after variable substitution :\n", builder.endpointUri);
            }
            catch (InvalidContextDataException | InvalidDataPathException e)
            {
                throw new ExecutionStoppedException("Unable to substitute variables in the body content. " + e.getMessage(), e);
            }
        }

        // Iterates over this component's own map while writing to the builder's copy, so the map
        // being iterated is never modified; only values are substituted, never header names.
        for (Entry<String, String> header : this.headers.entrySet())
        {
            if (VariableSubstitution.containsVariable(header.getValue()))
            {
                try
                {
                    logger.log(COMPONENT_ID, Severity.LOG, "Variable found in value for HTTP header: ", header.getKey());
                    builder.addHeader(header.getKey(), VariableSubstitution.substituteVariables(header.getValue(), context));
                }
                catch (InvalidContextDataException | InvalidDataPathException e)
                {
                    throw new ExecutionStoppedException(String.
                            format("Unable to substitute variables for HTTP header: %s. Message: %s", header.getKey(), e.getMessage()), e);
                }
            }
        }

        // Query parameter values follow the same rule as headers: values are substituted, names
        // are not, and any failure stops the execution.
        for (Entry<String, String> parameter : this.parameters.entrySet())
        {
            if (VariableSubstitution.containsVariable(parameter.getValue()))
            {
                try
                {
                    logger.log(COMPONENT_ID, Severity.LOG, "Variable found in value for HTTP query parameter: ", parameter.getKey());
                    builder.addParameter(parameter.getKey(), VariableSubstitution.substituteVariables(parameter.getValue(), context));
                }
                catch (InvalidContextDataException | InvalidDataPathException e)
                {
                    throw new ExecutionStoppedException(String.
                            format("Unable to substitute variables for HTTP query parameter: %s. Message: %s", parameter.getKey(), e.getMessage()), e);
                }
            }
        }

        try
        {
            // The password is resolved for the substituted user id and endpoint, so a variable in
            // the endpoint changes which stored credential is used.
            String password = context.getPassword(builder.userId, builder.endpointUri);
            RestServiceInvoker invoker = new RestServiceInvoker(builder.endpointUri, logger, COMPONENT_ID);
            // The HTTP method and authentication type come from the receiver; the builder holds
            // the same values because neither is ever substituted.
            RestResponse response = invoker.invoke(this.httpType, builder.body, builder.parameters, builder.headers, this.authenticationType, builder.userId, password);
            // Carriage returns are removed so a CRLF body compares equal to LF expected text, for
            // example "a\r\nb" becomes "a\nb" before verifyResponse runs.
            builder.setResponse(org.apache.commons.lang3.StringUtils.remove(response.response, "\r"));
            builder.setResponseHeaders(response.headers);
            builder.setResponseStatusCode(response.statusCode);
            builder.setResponseReasonPhrase(response.reasonPhrase);
            logger.log(COMPONENT_ID, Severity.INFO, "Response data can be refered to by <id>.response.statuscode, <id>.response.reason and <id>.response.body");

            // Verification runs against this new component, because only it carries the response
            // data and the substituted expected body.
            RestServiceComponent newComponent = builder.build();
            // A body mismatch is recorded against the new component; the status check below still
            // runs, so one call can record two results.
            if (!Strings.isNullOrEmpty(newComponent.responseVerify))
            {
                Optional<VerificationResult> verification = verifyResponse(newComponent, logger);
                if (verification.isPresent())
                {
                    context.getExecutionCache().addVerificationResult(newComponent, verification.get());
                    if (this.haltExecution)
                    {
                        logger.log(COMPONENT_ID, Severity.VERIFY, "HTTP response body was not verified to be equal the expected value. Now signaling to stop the execution.");
                        context.getExecutionCache().setStopExecutionNow(Optional.absent());
                    }
                }
            }
            // A present result means the check failed, whether the status was unacceptable or the
            // expression itself could not be used.
            if (!Strings.isNullOrEmpty(builder.statusCodeVerify))
            {
                logger.log(COMPONENT_ID, Severity.INFO, "Verifying http status code: ", response.statusCode, " against expression: ", builder.statusCodeVerify);
                Optional<VerificationResult> verification = verifyStatusCode(newComponent, logger);
                if (verification.isPresent())
                {
                    logger.log(COMPONENT_ID, Severity.ERROR, "HTTP status code: ", response.statusCode, "resulted in an assertion failure against expression: ", builder.statusCodeVerify);
                    context.getExecutionCache().addVerificationResult(newComponent, verification.get());
                    // The switch only adds an explanatory log for 401/403 and 404; every other
                    // failing status gets just the generic error above.
                    switch (response.statusCode)
                    {
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            String msg = String.format("Unable to call service due to insufficient authorization. Full authorization is needed to access this resource. (HTTP status %s). Reason:  %s", response.statusCode, response.reasonPhrase);
                            logger.log(COMPONENT_ID, Severity.ERROR, msg);
                        break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                        {
                            msg = String.format("Unable to call service. Service endpoint: %s. (HTTP status 404). Message: %s", this.endpointUri, response.reasonPhrase);
                            logger.log(COMPONENT_ID, Severity.ERROR, msg);
                        }
                        break;

                        default:
                        break;
                    }

                    if (this.haltExecution)
                    {
                        logger.log(COMPONENT_ID, Severity.VERIFY, "HTTP Status code was not verified to be acceptable. Now signaling to stop the execution.");
                        context.getExecutionCache().setStopExecutionNow(Optional.absent());
                    }
                }
            }
            // The returned component carries the results; other components can read them through
            // its referencable data as id.response.statuscode, .reason and .body.
            return newComponent;
        }
        catch (Exception e)
        {
            // Any exception in the call or in the verification, including a failing password
            // lookup or invoker error, is wrapped so the caller sees one exception type with this
            // prefix.
            throw new ExecutionStoppedException("Unable to execute the REST service. " + e.getMessage(), e);
        }
    }

    @Override
    public Optional<IDataContainer> getReferencableData()
    {

        // Without an id nothing could refer to the data, so none is published. Before execution
        // the container would show statuscode "0" and empty reason and body.
        if (getId().isPresent())
        {
            return Optional.of(DataContainer.create(DataFactory.createBuilder("response")
                    .addDataItem(DataFactory.create("statuscode", Integer.toString(this.responseStatusCode)))
                    .addDataItem(DataFactory.create("reason", Strings.nullToEmpty(this.responseReasonPhrase)))
                    .addDataItem(DataFactory.create("body", Strings.nullToEmpty(this.response)))
                    .build()));
        }
        return Optional.absent();
    }

    @Override
    public List<IDataItem> getChildren()
    {
        // Returns an empty list: the component has no nested data items; its response data is
        // offered through getReferencableData instead.
        return Collections.emptyList();
    }

    /**
     * @return the endpointUri
     */
    @Override
    public String getEndpointUri()
    {
        return endpointUri;
    }

    /**
     * @return the haltExecution
     */
    public boolean isHaltExecution()
    {
        return haltExecution;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the authenticationType
     */
    public AuthenticationType getAuthenticationType()
    {
        return authenticationType;
    }

    /**
     * @return the userId
     */
    @Override
    public String getUserId()
    {
        return userId;
    }

    /**
     * @return the headers
     */
    public Map<String, String> getHeaders()
    {
        return headers;
    }

    @Override
    public boolean isAuthorization()
    {
        // Only BASIC counts as needing a password; NONE and any other authentication type return
        // false.
        if (this.authenticationType == AuthenticationType.BASIC)
        {
            return true;
        }
        return false;
    }

    /**
     * @return the body
     */
    public String getBody()
    {
        return body;
    }

    /**
     * @return the response
     */
    public String getResponse()
    {
        return response;
    }

    /**
     * @return the responseReasonPhrase
     */
    public String getResponseReasonPhrase()
    {
        return responseReasonPhrase;
    }

    /**
     * @return the responseStatusCode
     */
    public int getResponseStatusCode()
    {
        return responseStatusCode;
    }

    /**
     * @return the httpType
     */
    public HTTPType getHttpType()
    {
        return httpType;
    }

    /**
     * @return the responseHeaders
     */
    public Map<String, String> getResponseHeaders()
    {
        return responseHeaders;
    }

    /**
     * @return the parameters
     */
    public Map<String, String> getParameters()
    {
        return parameters;
    }

    /**
     * @return the statusCodeVerify
     */
    public String getStatusCodeVerify()
    {
        return statusCodeVerify;
    }

    /**
     * @return the expected response body that is used as a verification expression on the results.
     */
    public String getResponseVerify()
    {
        return this.responseVerify;
    }

    //##################################################################################################################
    //############################################# Verify ##########################################################
    //##################################################################################################################

    public static Optional<VerificationResult> verifyResult(RestServiceComponent component, ILogger logger)
    {
        // The status code is checked first, and the body only when the status passes, so at most
        // one result is returned and a status failure takes precedence.
        Optional<VerificationResult> verify = verifyStatusCode(component, logger);
        if (!verify.isPresent())
        {
            verify = verifyResponse(component, logger);
        }
        return verify;
    }

    /**
     * Verifies the http response result against the responseVerify parameter value.
     * @param component the expected results.
     * @param logger to log a mismatch.
     * @return the {@link VerificationResult} result for comparing expectations.
     */
    public static Optional<VerificationResult> verifyResponse(RestServiceComponent component, ILogger logger)
    {
        // Exact, case-sensitive equality after the carriage-return removal in interprete; a null
        // response against a non-empty expected body counts as a mismatch.
        if (!Strings.isNullOrEmpty(component.responseVerify) && !component.responseVerify.equals(component.response))
        {
            logger.log(COMPONENT_ID, Severity.ERROR, "Response body was not equal the expected result");
            return Optional.of(new VerificationResult(component,
                    null,
                    null,
                    "Response body was not equal the expected result",
                    VerifyType.EXPRESSION));
        }
        return Optional.absent();
    }

    /**
     * Verifies the http status code result and returns a verification result according to if the status code is acceptable.
     * @param component the expected result.
     * @param logger to be able to log details.
     * @return the {@link VerificationResult} result for comparing expectations.
     */
    public static Optional<VerificationResult> verifyStatusCode(RestServiceComponent component, ILogger logger)
    {

        String expression = component.getStatusCodeVerify();
        // Any text containing "value" is treated as an expression, even when "value" appears only
        // inside a longer word.
        if (!expression.contains("value"))
        {
            // Without the 'value' parameter the expression must be a plain integer.
            if (IntegerValidator.getInstance().isValid(expression))
            {
                // For example, expression "201" passes for status 201 and fails for 200; this
                // mismatch is typed PROGRAMEXIT, unlike the JOBEXIT used for the other failures.
                if (Integer.parseInt(expression) != component.getResponseStatusCode())
                {
                    String message = StringUtils.join(new Serializable[] { "Http status code ", component.getResponseStatusCode(), " is not equal the required status code ", expression });
                    return Optional.of(new VerificationResult(component, null, null, message, VerifyType.PROGRAMEXIT));
                }
                return Optional.absent();
            }
            // Text such as "ok", which neither parses as an integer nor mentions 'value', fails
            // whatever the status, marking a configuration error.
            return Optional.of(new VerificationResult(component,
                    null,
                    null,
                    "The REST service has a verify expression for the status code but the expression is not a valid integer and does not have the 'value' parameter. It must have one of them.",
                    VerifyType.JOBEXIT));
        }

        // The status code is wrapped as a data item whose metadata names it 'value', which is how
        // the expression engine resolves that parameter.
        IDataItem item = DataFactory.create(Integer.toString(component.getResponseStatusCode()));
        item.setMData(MDataFactory.create("value", MDataFactory.createTypeDisplay(10, 10, true, 0, 0)));
        try
        {
            List<IDataItem> res = Expression.createBuilder().
                    setExpression(expression).
                    addParameter("value", DataContainer.create(item)).build().
                    execute();
            // Exactly one result with a value is required. For example, the default expression
            // with 200 gives "true" and passes, and with 404 gives "false" and fails with the
            // returned value in the message.
            if (res.size() == 1 && res.get(0).getValue().isPresent())
            {
                String value = res.get(0).getValue().get();
                // Comparison ignores case, so "TRUE" also passes; any other single value, such as
                // "1", counts as a failure.
                if (!"true".equalsIgnoreCase(value))
                {
                    String message = StringUtils.join(new Serializable[] { "Http status code ", component.getResponseStatusCode(), " was NOT verified to be accepted by the expression: ", expression, ". The expression returned: ", value });
                    return Optional.of(new VerificationResult(component, null, null, message, VerifyType.JOBEXIT));
                }
            }
            else
            {
                // Zero results, several results, or a single result without a value are all
                // reported as an unusable expression.
                return Optional.of(new VerificationResult(component,
                        null,
                        null,
                        "The verify expression for verifying the http status code must return exactly one value",
                        VerifyType.JOBEXIT));
            }
        }
        catch (ScriptException e)
        {
            // Script errors become a JOBEXIT result instead of an exception, so interprete records
            // them like any other failed status check.
            return Optional.of(new VerificationResult(component,
                    null,
                    null,
                    "Unable to execute verify expression for verifying the http status return code. " + e.getMessage(),
                    VerifyType.JOBEXIT));
        }
        // An absent result means the status code was accepted.
        return Optional.absent();
    }
}
