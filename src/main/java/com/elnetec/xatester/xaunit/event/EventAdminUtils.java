package com.elnetec.xatester.xaunit.event;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Static helpers for posting and subscribing OSGi events through a single shared EventAdmin.
 */
public class EventAdminUtils {
	public static final String EVENT_ASTUPDATED = "com/elnetec/xatester/astupdated";
	public static final String EVENT_REPOSITORYUPDATED = "com/elnetec/xatester/repositoryupdated";
	public static final String PROPERTY_COMPONENT_DELETED = "deleted";
	protected static EventAdmin eventAdmin;
	
	/**
	 * Tracks every registration per handler so unsubscribeEvents can remove all of them; this map
	 * is not synchronized.
	 */
	private static final Map<EventHandler, List<ServiceRegistration<EventHandler>>> map = new HashMap<>();
	
	/**
	 * Instance setter that writes the static field, so the last instance to be injected wins.
	 */
	public void setEventAdmin(EventAdmin eventAdmin) {
		EventAdminUtils.eventAdmin = eventAdmin;
	}
	
	/**
	 * Publishes a custom event with the notification of the selected node in the
	 * AST (Abstract Syntax Tree) Viewer.
	 * 
	 * @param eventNS name of the event
	 * 
	 * @param node node that was selected in the AST Node Tree Viewer, can be null
	 */
	public static void publishEvent(String eventNS, IASTNode node) {
		Map<String, IASTNode> map = Maps.newHashMap();
		map.put("selected", node);

		Event event = new Event(eventNS, map);
		
		// Unlike publishEventWithFlag this does not check for null, so it throws if no EventAdmin
		// has been set yet.
		eventAdmin.postEvent(event);
	}

	/**
	 * Publishes a custom event.
	 * 
	 * @param eventNS name of the event
	 */
	public static void publishEvent(String eventNS) {
		publishEventWithFlag(eventNS, null);
	}
	
	/**
	 * Publishes an event with an optional flag in the properties. 
	 * @param eventNS name of the event
	 * @param flag use this flag in creation or deletion events.
	 */
	public static void publishEventWithFlag(String eventNS, String flag) {
		// Events are silently dropped until an EventAdmin has been injected.
		if (eventAdmin == null) {
			return;
		}
		Map<String, String> properties;
		if (!Strings.isNullOrEmpty(flag)) {
			properties = new HashMap<>();
			// The flag is used as both key and value, so handlers only need to test whether the
			// property is present.
			properties.put(flag, flag);
		} else {
			properties = Collections.emptyMap();
		}
		Event event = new Event(eventNS, properties);
		eventAdmin.postEvent(event);
	}

	/**
	 * Subscribes an OSGI event and attaches the given handler to it
	 * 
	 * @param handler
	 *            handler to attach the event to
	 * @param eventId
	 *            event id to subscribe
	 */
	public static void subscribeEvent(EventHandler handler, String eventId) {
		BundleContext context = Platform.getBundle("com.elnetec.xatester.xaunit")
				.getBundleContext();
		Dictionary<String, String> properties = new Hashtable<>();
		// Registers the handler for exactly one topic; subscribing to several topics creates one
		// registration each.
		properties.put("event.topics", eventId);
		ServiceRegistration<EventHandler> registration = context
				.registerService(EventHandler.class, handler, properties);
		// The same handler can be subscribed several times and every registration is kept.
		List<ServiceRegistration<EventHandler>> registrations = map.get(handler);
		if (registrations == null) {
			registrations = new ArrayList<ServiceRegistration<EventHandler>>();
			map.put(handler, registrations);
		}
		registrations.add(registration);
	}

	/**
	 * Unsubscribes all OSGI events with the given handler
	 * @param handler handler
	 */
	public static void unsubscribeEvents(EventHandler handler) {
		if (map.get(handler) != null) {
			for (ServiceRegistration<EventHandler> registration : map.get(handler)) {
				if (registration != null) {
					registration.unregister();
				}
			}
			map.remove(handler);
		} else {
			return;
		}
	}
}
