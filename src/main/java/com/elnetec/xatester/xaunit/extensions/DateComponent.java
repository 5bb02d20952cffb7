package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Replaceable component that yields the current time, formatted with a pattern set when the
 * component is built and changeable afterwards.
 */
public class DateComponent extends AbstractXaReplaceable {

    /**
     * Default date format
     */
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Component identifier
     */
    public static final String COMPONENT_ID = "Date"; //$NON-NLS-1$

    public static class Builder implements IXaComponentBuilder<DateComponent> {

        /**
         * the date format
         */
        private String dateFormat = DEFAULT_FORMAT;

        public Builder setDateFormat(String dateFormat) {
            this.dateFormat = dateFormat;
            return this;
        }

        @Override
        public Builder fromExisting(DateComponent component) {
            // Only the format is carried over; a fresh builder is returned, so this builder's own
            // state is left untouched.
            return DateComponent.createBuilder().setDateFormat(component.getDateFormat());
        }

        @Override
        public DateComponent build() {
            return new DateComponent(this);
        }

    }

    /**
     * 
     * @return a new {@link Builder} instance
     */
    public static Builder createBuilder() {
        return new Builder();
    }

    /**
     * the date format (Java Compatible)
     */
    private String dateFormat;

    /**
     * Used Date format
     */
    private final SimpleDateFormat sdf;

    /**
     * Constructor
     * 
     * @param builder the builder
     */
    private DateComponent(Builder builder) {
        this.dateFormat = builder.dateFormat;
        // The pattern is compiled once here, so an invalid pattern fails at build time rather than
        // at interpretation.
        this.sdf = new SimpleDateFormat(this.dateFormat);
    }

    /**
     * 
     * @return the dateformat (Java Compatible)
     */
    public String getDateFormat() {
        return this.dateFormat;
    }

    /**
     * 		{@inheritDoc}
     */
    @Override
    public IDataContainer interpreteReplaceable(IExecutionContext context) throws ExecutionStoppedException {
        // SimpleDateFormat is not thread-safe; this shared instance must not be used from several
        // threads at once.
        String date = sdf.format(new Date());
        context.getLogger().log(getLangTypeId(), "Interpreting DateComponent format:" + this.dateFormat + " date:" + date,
                Severity.INFO);

        IDataContainer data = DataContainer.create(DataFactory.create(date));
        context.getLogger().log(getLangTypeId(), "Data:", data, Severity.LOG);
        return data;
    }

    @Override
    public String getLangTypeId() {
        return COMPONENT_ID;
    }

    /**
     * Set the date format
     * 
     * @param dateFormat the dateformat (Java compatible)
     */
    public void setDateFormat(String dateFormat) {
        // The formatter takes the new pattern too, so output and the logged format agree.
        sdf.applyPattern(dateFormat);
        this.dateFormat = dateFormat;

    }

}
