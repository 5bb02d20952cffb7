/*
 * Declares Retrofit bindings for paged queries and create, read, update and delete on resources
 * under "system". Each call sends the session token and the basic credentials as headers. A System
 * type declared in this package would take precedence over java.lang.System in these signatures.
 */
package com.elnetec.xatester.clientapi;

import java.util.Collection;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ISystemService
{
	public final static String PATH = "system";
	
	/**
	 * Pages are selected with the page and size query parameters, both always sent.
	 */
	@GET(PATH)
	public Call<Collection<System>> query(@Query("page") int page,
			@Query("size") int size,	
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);
	
	@POST(PATH)
    public Call<System> create(@Body System System,
    			    @Header("token") String sessionToken,
                    @Header("Authorization") String basicCredentials);

	@GET(PATH + "/{id}")
    public Call<System> read(@Path("id") String id,
    		@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);
	
	@PUT(PATH + "/{id}")
	public Call<System> update(@Path("id") String id,
			@Body System System, 
    	    @Header("token") String sessionToken,
    	    @Header("Authorization") String basicCredentials);

	/**
	 * Delete declares a System result, so the response body is parsed as one.
	 */
	@DELETE(PATH + "/{id}")
	public Call<System> delete(@Path("id")  String id, 
    	    @Header("token") String sessionToken,
    	    @Header("Authorization") String basicCredentials);
}
