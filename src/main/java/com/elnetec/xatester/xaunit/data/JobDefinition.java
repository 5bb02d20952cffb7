package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Represents a Z/OS Job Definition
 * 
 */
public class JobDefinition {

    /**
     * Represents the job definition id. It can be used to reference the job, i.e. a JCL id
     */
    private final String id;

    /**
     * The actual JCL content.
     */
    private final String content;

    /**
     * Creates a job definition
     * 
     * @param id
     *            The id used to identify the job. Cannot be null or empty.
     * @param content
     *            The actual JCL content. Cannot be null or empty.
     * @return
     * @throws IllegalArgumentException
     *             if either id or content is null or empty
     */
    public static JobDefinition createWithId(String id, String content) {
    	  // Both checks run before construction, so every instance has a non-empty id and content.
    	  Preconditions.checkArgument(!Strings.isNullOrEmpty(id),"id cannot be empty");
          Preconditions.checkArgument(!Strings.isNullOrEmpty(content),"content cannot by empty");
         
          return new JobDefinition(id,content);
    }
    
    /**
     * Private so that instances can only be made through createWithId and its checks.
     */
    private JobDefinition(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
