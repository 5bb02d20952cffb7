/*
 * Holds extension settings as a map from a case-insensitive key to a list of strings, built
 * through the nested Builder. Keys are lowercased on every write and lookup, so 'Foo' and 'FOO'
 * address the same entry and a later write replaces an earlier one. The builder hands its map to
 * the constructor, which copies the keys but keeps the same list objects.
 */
package com.elnetec.xatester.xaunit;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExtensionData
{
    public static class Builder
    {
        protected final Map<String, List<String>> map = new HashMap<>();
        
        public Builder fromExisting(ExtensionData data)
        {
            // Clears first, so any values added before this call are discarded.
            map.clear();
            for(String key : data.getKeyNames())
            {
                if(data.getListValue(key).isPresent())
                {
                    addValue(key, data.getListValue(key).get());
                }
            }
            return this;
        }
        
        public Builder addValue(String key, List<String> value)
        {
            // Copies the given list, so later changes to the caller's list do not reach the
            // builder. A null list stores an empty list, while a null element fails with
            // IllegalArgumentException.
            List<String> list = new ArrayList<>();
            if(value != null)
            {
                for(String v : value)
                {
                    Preconditions.checkArgument(v != null, "A value in list cannot be null for the key:" + key);
                    list.add(Strings.nullToEmpty(v));
                }
            }
            map.put(key.toLowerCase(), list);
            return this;
        }
        
        public Builder addValues(Map<String, List<String>> map)
        {
            for(Map.Entry<String, List<String>> entry : map.entrySet())
            {
                addValue(entry.getKey(), entry.getValue());
            }
            return this;
        }
        
        public Builder addValue(String key, String value)
        {
            Preconditions.checkArgument(value != null, "A value cannot be null for the key:" + key);
            map.put(key.toLowerCase(), Lists.newArrayList(value));
            return this;
        }
        
        public Map<String, List<String>> getMap()
        {
            return map;
        }
        
        public List<String> getValues(String akey)
        {
            // For a missing key it creates and stores an empty list. It returns the stored list
            // itself, so callers can append values through it.
            String key = akey.toLowerCase();
            if(!map.containsKey(key))
                map.put(key, new ArrayList<String>());
            return map.get(key);
        }
        
        public ExtensionData build()
        {
            return new ExtensionData(map);
        }
    }
    
    public static Builder createBuilder()
    {
        return new Builder();
    }
    
    protected final Map<String, List<String>> map = new HashMap<>();
    
    public ExtensionData(Map<String, List<String>> map)
    {
        for(Map.Entry<String, List<String>> entry : map.entrySet())
        {
            // The value lists are stored as given, not copied. If two keys differ only in case,
            // whichever the map iterates last wins.
            this.map.put(entry.getKey().toLowerCase(), entry.getValue());
        }
    }
    
    public boolean containsKey(String key)
    {
        return map.containsKey(key.toLowerCase());
    }
    
    public Optional<String> getValue(String key)
    {
        String theKey = key.toLowerCase();
        if(map.containsKey(theKey))
        {
            // Absent both for a missing key and for a key mapped to an empty list; otherwise only
            // the first element is returned.
            if(map.get(theKey).size() > 0)
            {
                return Optional.fromNullable(map.get(theKey).get(0));
            }
        }
        return Optional.absent();
    }
    
    public Optional<List<String>> getListValue(String key)
    {
        String theKey = key.toLowerCase();
        if(map.containsKey(theKey))
        {
            return Optional.of(map.get(theKey));
        }
        return Optional.absent();
    }
    
    public Set<String> getKeyNames()
    {
        return map.keySet();
    }
}
