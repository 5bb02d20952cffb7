package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.extensions.EnvironmentType;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The EnvironmentRegistry holds information about available {@link IEnvironment Environments}.
 * 
 * Use this class to retrieve a registered {@link IEnvironment}.
 */
public class EnvironmentRegistry
{
   /**
    * Holds information about an Extension of a {@link IEnvironment Environment}.
    */
   public static class EnvironmentExtension
   {
      private final String id;
      private final boolean defaultAdapter;
      private final String label;
      private final IEnvironment platformAdapter;

      /**
       * @param id
       *           the id of the extension
       * @param label
       *           the label of the extension
       * @param platformAdapter
       *           the {@link IEnvironment}
       * @param defaultAdapter
       *           indicates if this Extension is the default {@link IEnvironment}
       */
      public EnvironmentExtension(String id, String label, IEnvironment platformAdapter, boolean defaultAdapter)
      {
         this.id = id;
         this.label = label;
         this.platformAdapter = platformAdapter;
         this.defaultAdapter = defaultAdapter;
      }

      public String getId()
      {
         return id;
      }
      
      /**
       * @return the label
       */
      public String getLabel()
      {
         return label;
      }

      /**
       * @return the platformAdapter
       */
      public IEnvironment getPlatformAdapter()
      {
         return platformAdapter;
      }

      /**
       * @return <code>true</code> if this is default {@link IEnvironment}
       */
      public boolean isDefaultAdapter()
      {
         return defaultAdapter;
      }

   }

   public static final String EXTENSIONTYPE_EXTENSIONPOINT = "com.elnetec.xatester.xaunit.PlatformAdapter";

   private static final String ATTR_ID = "id";
   private static final String ATTR_LABEL = "label";
   private static final String ATTR_FACTORY = "class";
   private static final String ATTR_DEFAULT = "default";
   
   /**
    * Built eagerly when the class loads, so the extension registry is read once; environments
    * contributed after that are seen only through addEnvironment.
    */
   private static EnvironmentRegistry instance = new EnvironmentRegistry();

   private final List<EnvironmentExtension> adapters = new ArrayList<EnvironmentExtension>();

   /**
    * The singleton instance is retrieved through this method
    * 
    * @return the singleton EnvironmentRegistry
    */
   public static EnvironmentRegistry getInstance()
   {
      return instance;
   }
   
   public List<IEnvironmentType> getEnvironmentTypes()
   {
      return Lists.<IEnvironmentType> newArrayList(EnvironmentType.values());
   }
   
   public Optional<IEnvironmentType> getEnvironmentType(String typeStr)
   {
      for(IEnvironmentType type : getEnvironmentTypes())
      {
         if(type.getId().equalsIgnoreCase(typeStr))
         {
            return Optional.<IEnvironmentType>of(type);
         }
      }
      return Optional.<IEnvironmentType>absent();
   }
   
   public synchronized void addEnvironment(IEnvironment platformAdapter, String label)
   {
      // Removing by id first keeps at most one entry per id, so a later add replaces an earlier
      // one instead of duplicating it.
      this.removeEnvironment(platformAdapter.getId());
      // Environments added at runtime are never the default; only extension-point entries can
      // carry that flag.
      this.adapters.add(new EnvironmentExtension(platformAdapter.getId(), label, platformAdapter, false));
   }
   
   public synchronized void removeEnvironment(String id)
   {
      // A null id matches nothing, so this is a no-op rather than a NullPointerException.
      if(id == null)
      {
         return;
      }
      for(EnvironmentExtension platformAdapterExtension : this.adapters)
      {
         if(id.equals(platformAdapterExtension.getId()))
         {
            // Removing from the list being iterated is only sound because the loop breaks right
            // after; continuing would throw ConcurrentModificationException.
            this.adapters.remove(platformAdapterExtension);
            break;
         }
      }
   }

   private EnvironmentRegistry()
   {
      register();
   }

   /**
    * Registers all {@link IEnvironment Environments} from the extension points
    */
   private synchronized void register()
   {
      // Outside a running Eclipse platform (plain unit tests, for example) there is no extension
      // registry, so the list starts empty.
      if(!Platform.isRunning())
      {
         return;
      }
      // map defined PlatformAdapter/PlatformType to a factory
      IExtensionRegistry registry = Platform.getExtensionRegistry();
      IExtensionPoint exPoint = registry.getExtensionPoint(EXTENSIONTYPE_EXTENSIONPOINT);

      IExtension[] extensions = exPoint.getExtensions();

      for(IExtension iExtension : extensions)
      {
         IConfigurationElement[] configurationElements = iExtension.getConfigurationElements();

         for(IConfigurationElement element : configurationElements)
         {
            String id = element.getAttribute(ATTR_ID);
            String label = element.getAttribute(ATTR_LABEL);
            // A missing "default" attribute parses as false, as does any text other than "true" in
            // any case.
            boolean defaultAdapter = Boolean.parseBoolean(element.getAttribute(ATTR_DEFAULT));

            // Only elements named PlatformAdapter are loaded; any other element name is reported
            // and skipped.
            if(element.getName().equalsIgnoreCase("PlatformAdapter"))
            {
               try
               {
                  IEnvironment adapter = (IEnvironment) element.createExecutableExtension(ATTR_FACTORY);
                  // Duplicates are detected with the id the adapter reports, while the entry is
                  // stored under the id attribute from the extension; if the two differ, a later
                  // contribution may not replace an earlier one.
                  this.removeEnvironment(adapter.getId());
                  this.adapters.add(new EnvironmentExtension(id, label, adapter, defaultAdapter));
               }
               catch(CoreException e1)
               {
                  // A failing factory skips only this element; the remaining contributions still
                  // load.
                  System.out.println("Invalid ExtensionType extension");
               }

            }
            else
            {
               System.out.println("Invalid ExtensionType extension");
            }

         }
      }

   }

   /**
    * The first entry flagged as default wins; with none flagged, the first entry in list order is
    * used.
    */
   public EnvironmentExtension getDefault()
   {
      for(EnvironmentExtension extension : getAdapters())
      {
         if(extension.isDefaultAdapter())
         {
            return extension;
         }
      }
      // An empty registry is an error here rather than a null return, so callers can rely on
      // getting an entry.
      if(getAdapters().size() == 0)
      {
         throw new IllegalStateException(
               "No environments are available. Probably information has not yet been retrieved from the server. Try again or refresh the repository before executing again");
      }
      return getAdapters().get(0);
   }

   /**
    * Returns the currently available {@link IEnvironment Environments}
    * 
    * @return the list of Environments
    */
   public synchronized List<EnvironmentExtension> getAdapters()
   {
      // Returns the live internal list, not a copy; the lock covers only this call, not the
      // caller's iteration or changes.
      return adapters;
   }

   /**
    * Returns the currently available {@link IEnvironment Environments}
    * 
    * @return the list of Environments
    */
   public List<IEnvironment> getEnvironments()
   {
      List<IEnvironment> list = new ArrayList<IEnvironment>();
      for(EnvironmentExtension environmentExtension : this.adapters)
      {
         list.add(environmentExtension.getPlatformAdapter());
      }
      return list;
   }

   public Optional<EnvironmentExtension> getAdapter(String id)
   {
      for(EnvironmentExtension adapter : getAdapters())
      {

         // Matching ignores case; a null id throws here, unlike getEnvironment, which returns
         // absent.
         if(adapter.getId().equalsIgnoreCase(id))
         {
            return Optional.of(adapter);
         }
      }
      return Optional.absent();
   }

   /**
    * Returns the {@link IEnvironment} that matches the given id
    * 
    * @param id
    *           the id of the environment
    * @return the {@link IEnvironment} from the registry or an absent value if there is no match or the id is
    *         <code>null</code>
    */
   public Optional<IEnvironment> getEnvironment(String id)
   {
      if(id != null)
      {
         for(EnvironmentExtension adapter : this.adapters)
         {
            if(adapter.getId().equalsIgnoreCase(id))
            {
               return Optional.of(adapter.getPlatformAdapter());
            }
         }

      }
      return Optional.absent();
   }

   /**
    * True only if some environment is on z/OS and reaches its server over SOCKET, TLS or
    * TLS_PROXY; other socket types never count.
    */
   public boolean hasXaTesterEnvironment()
   {
      for(EnvironmentExtension adapter : getAdapters())
      {
         if(adapter.getPlatformAdapter().getServerSocketType() == IEnvironment.SocketType.SOCKET || adapter.getPlatformAdapter().getServerSocketType() == IEnvironment.SocketType.TLS || adapter.getPlatformAdapter().getServerSocketType() == IEnvironment.SocketType.TLS_PROXY)
         {
            if(adapter.getPlatformAdapter().getOSType() == IEnvironment.OSType.ZOS)
            {
               return true;
            }
         }
      }
      return false;
   }

}
