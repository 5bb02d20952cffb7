/*
 * Lists the two message queue provider kinds, WMQ and ACTIVEMQ.
 */
package com.elnetec.xatester.xaunit.platforms;

public enum MQProviderType {
	WMQ, 
	ACTIVEMQ
}
