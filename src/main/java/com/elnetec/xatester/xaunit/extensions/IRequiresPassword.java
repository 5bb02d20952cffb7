package com.elnetec.xatester.xaunit.extensions;

/**
 * Interface to be implemented by components which require a user id and password.
 * 
 */
public interface IRequiresPassword {

    /**
     * 
     * @return true if a password is needed
     */
    boolean isAuthorization();

    /**
     * 
     * @return the user id to be used
     */
    String getUserId();

    /**
     * 
     * @return the endpoint needed by the provided user
     */
    String getEndpointUri();

}
