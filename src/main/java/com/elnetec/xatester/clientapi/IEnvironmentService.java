/*
 * Declares Retrofit bindings for environment create, read, update and delete and a paged query.
 * Unlike the other service interfaces, the methods return the body types directly instead of Call,
 * which Retrofit produces through the call adapters registered on its builder. Each call sends the
 * session token and the basic credentials as headers.
 */
package com.elnetec.xatester.clientapi;

import java.util.Collection;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IEnvironmentService
{
	/**
	 * IConnectionService and ILicenseServerService both build environment URLs from this constant.
	 */
	public final static String PATH = "environment";
	
	@GET(PATH)
	public Collection<Environment> query(@Query("page") int page,
			@Query("size") int size,	
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);
	
	@POST(PATH)
    public Environment create(@Body Environment Environment,
    			    @Header("token") String sessionToken,
                    @Header("Authorization") String basicCredentials);

	@GET(PATH + "/{id}")
    public Environment read(@Path("id") String id,
    		@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);
	
	@PUT(PATH + "/{id}")
	public Environment update(@Path("id") String id,
			@Body Environment environment, 
    	    @Header("token") String sessionToken,
    	    @Header("Authorization") String basicCredentials);

	/**
	 * Delete declares an Environment body as its result, so the response is parsed as one.
	 */
	@DELETE(PATH + "/{id}")
	public Environment delete(@Path("id")  String id, 
    	    @Header("token") String sessionToken,
    	    @Header("Authorization") String basicCredentials);
}
