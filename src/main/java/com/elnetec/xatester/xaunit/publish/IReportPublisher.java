package com.elnetec.xatester.xaunit.publish;

import com.elnetec.xatester.xaunit.execution.ExecutionResult;

/**
 * Represents a framework for publishing a report after a test runs.
 * 
 */
public interface IReportPublisher
{

    public static class PublishResult
    {

    }


    /**
     * PublishResult currently carries no fields, so callers can only rely on whether a result
     * object is returned.
     */
    PublishResult publishResult(ExecutionResult result);

}
