package com.elnetec.xatester.clientapi;

/**
 * POJO for a component category on the XaTester Repository Server; no fields are read by this client.
 */
public class Category {
}
