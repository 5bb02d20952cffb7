package com.elnetec.xatester.clientapi;

/**
 * POJO for a user event on the XaTester Repository Server; no fields are read by this client.
 */
public class UserEvent {
}
