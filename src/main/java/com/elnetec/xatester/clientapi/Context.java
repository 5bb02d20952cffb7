package com.elnetec.xatester.clientapi;

/**
 * POJO for a test scenario (test case) on the XaTester Repository Server; no fields are read by this client.
 */
public class Context {
}
