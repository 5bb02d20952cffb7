/*
 * Builds, once when the class loads, a map from component type id to the factory that parses,
 * serializes and labels that kind of test component. When the Eclipse platform is running, the map
 * is filled from contributions to the LanguageComponent extension point. Each contribution is
 * instantiated from its factory attribute and given its name attribute. Otherwise a fixed set of
 * built-in factories is registered under hard-coded ids. Callers reach the single instance through
 * getInstance and look a factory up by id or by a component's lang type id, getting an absent
 * Optional when nothing is registered.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.enterprisedata.factories.EnterpriseDataComponentFactory;
import com.elnetec.xatester.hiperstation.HiperstationComponentFactory;
import com.elnetec.xatester.unittest.extensions.factories.UnittestComponentFactory;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.extensions.factories.COMPONENTComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.DataReferenceComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.DataStoreComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.DateComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.ExpressionComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.FileAIDCompareComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.IfComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.IterateDataComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.JobComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.LogComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.MQReceiveComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.MQSendComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.ReadRemoteFileComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.RemoteFileComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.RestServiceComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.SQLSelectComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.SQLUpdateComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.ScopeComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.SoapServiceComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.SpoolFileComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.SubscriptComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.VariableComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.VerifyComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.VerifyRemoteFileComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.WaitComponentFactory;
import com.elnetec.xatester.xaunit.extensions.factories.WriteRemoteFileComponentFactory;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class XaComponentRegistry {

	/**
	 * Id of the extension point whose contributions supply the factories when the platform is
	 * running.
	 */
	public final static String EXTENSIONTYPE_EXTENSIONPOINT = "com.elnetec.xatester.xaunit.LanguageComponent";

	/**
	 * Attribute names read from each configuration element: the map key, the display name handed
	 * to the factory, and the class to instantiate.
	 */
	private final static String ATTR_ID    = "id";
	private final static String ATTR_NAME  = "name";
	private final static String ATTR_FACTORY  = "factory";

	/**
	 * Created eagerly, and the constructor runs register, so the map is already complete before
	 * getInstance can return it.
	 */
	private static XaComponentRegistry instance = new XaComponentRegistry();
	/**
	 * Keyed by component type id; filled only during construction, and no method here changes it
	 * afterwards.
	 */
	private final Map<String, IXaComponentFactory<? extends IXaComponent>> map = new HashMap<>();

	private XaComponentRegistry() {
		register();
	}

	/**
	 * Platform.isRunning picks the source of factories, so outside a running Eclipse runtime no
	 * extension registry lookup is attempted.
	 */
	private void register() {
		if (Platform.isRunning()) {
			// get the extension point
			IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(EXTENSIONTYPE_EXTENSIONPOINT);
			// get the extensions on this extension point
			IExtension[] extensions = extensionPoint.getExtensions();
			// process each extension on an extension point
			for (IExtension iExtension : extensions) {
				IConfigurationElement[] configElements = iExtension.getConfigurationElements();
				// process each configuration element in the extension
				for (IConfigurationElement element : configElements) {
					// A later element with the same id replaces the earlier entry, because map.put
					// keeps the last value.
					String id   = element.getAttribute( ATTR_ID);
					String name = element.getAttribute( ATTR_NAME);
					try {
						// createExecutableExtension loads and instantiates the class named in the
						// factory attribute; a CoreException drops only this element, and the
						// loops go on registering the rest.
						IXaComponentFactory<?> factory = (IXaComponentFactory<?>) element.createExecutableExtension( ATTR_FACTORY);
						// The name becomes the factory's label; AbstractComponentFactory.getLabel
						// falls back to the component's lang type id when it is null or empty.
						factory.setName(name);
						map.put(id, factory);
					} catch (CoreException ex) {
						// skip factories that cannot be created and continue processing
					}
				}
			}
		} else {
			// platform not running: register the built-in factories directly
			map.put("Component", new COMPONENTComponentFactory());
			// setName is not called on these built-in factories, so the extension name attribute
			// plays no part on this path.
			map.put("DataReference", new DataReferenceComponentFactory());
			map.put("Date", new DateComponentFactory());
			map.put("Variable", new VariableComponentFactory());
			map.put("IterateData", new IterateDataComponentFactory());
			map.put("Log", new LogComponentFactory());
			map.put("DataStore", new DataStoreComponentFactory());
			map.put("Wait", new WaitComponentFactory());
			map.put("Expression", new ExpressionComponentFactory());
			map.put("If", new IfComponentFactory());
			map.put("Scope", new ScopeComponentFactory());
			map.put("Verify", new VerifyComponentFactory());
			map.put("SubScript", new SubscriptComponentFactory());
			map.put("SQLSelect", new SQLSelectComponentFactory());
			map.put("SQLUpdate", new SQLUpdateComponentFactory());
			map.put("RemoteFile", new RemoteFileComponentFactory());
			map.put("Job", new JobComponentFactory());
			map.put("VerifyRemoteFile", new VerifyRemoteFileComponentFactory());
			map.put("SpoolFile", new SpoolFileComponentFactory());
			map.put("MQSend", new MQSendComponentFactory());
			map.put("MQReceive", new MQReceiveComponentFactory());
			map.put("SoapService", new SoapServiceComponentFactory());
			map.put("WriteRemoteFile", new WriteRemoteFileComponentFactory());
			map.put("ReadRemoteFile", new ReadRemoteFileComponentFactory());
			map.put("FileAIDCompare", new FileAIDCompareComponentFactory());
			map.put("RestService", new RestServiceComponentFactory());
			map.put("Unittest", new UnittestComponentFactory());
			map.put("Hiperstation", new HiperstationComponentFactory());
			map.put("EnterpriseData", new EnterpriseDataComponentFactory());
		}
	}

	/**
	 * Returns the backing map itself through a raw cast, not a copy, so anything a caller puts
	 * into it is seen by later lookups.
	 */
	public Map<String, IXaComponentFactory<?>> getFactories() {
		return (Map)map;
	}

	public static XaComponentRegistry getInstance() {
		return instance;
	}

	/**
	 * T is inferred at the call site and is never compared with the stored factory's type; the
	 * cast is unchecked.
	 */
	public <T extends IXaComponent> Optional<IXaComponentFactory<T>> getFactory(String id) {
		if (map.containsKey(id)) {
			return Optional.of((IXaComponentFactory<T>) map.get(id));
		} else {
			return Optional.absent();
		}
	}

	/**
	 * Same lookup as getFactory(String), keyed by element.getLangTypeId(); T comes from the
	 * element, so the returned factory is typed for that component.
	 */
	public <T extends IXaComponent> Optional<IXaComponentFactory<T>> getFactory(T element) {
		if (map.containsKey(element.getLangTypeId())) {
			return Optional.of((IXaComponentFactory<T>) map.get(element.getLangTypeId()));
		} else {
			return Optional.absent();
		}
	}

}
