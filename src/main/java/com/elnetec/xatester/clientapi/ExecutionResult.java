package com.elnetec.xatester.clientapi;

/**
 * POJO for an execution result on the XaTester Repository Server; no fields are read by this client.
 */
public class ExecutionResult {
}
