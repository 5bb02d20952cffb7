/*
 * Declares Retrofit bindings for create, read, update and delete on connections, plus a paged
 * environment query. Each call sends the session token as "token" and the basic credentials as
 * "Authorization". ILicenseServerService reuses the PATH constant for its own connection lookups.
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

public interface IConnectionService
{
	public final static String PATH = "connection";
	
	/**
	 * The argument named decrypt is sent under the query key "include", as "true" or "false".
	 */
	@GET(PATH)
	public Call<Collection<Connection>> queryConnections(@Query("page") int page,
			@Query("size") int size,	
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials,
            @Query("include")  boolean decrypt);
	
	/**
	 * The URL is taken from IEnvironmentService.PATH, so renaming that constant changes this
	 * request too.
	 */
	@GET(IEnvironmentService.PATH)
	public Call<Collection<Environment>> queryEnviroments(@Query("page") int page,
			@Query("size") int size,	
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);
	
	@POST(PATH)
    public Call<Connection> create(@Body Connection Connection,
	    				    @Header("token") String sessionToken,
	                        @Header("Authorization") String basicCredentials);

	@GET(PATH + "/{id}")
    public Call<Connection> read(@Path("id") String id,
    	    @Header("token") String sessionToken,
    	    @Header("Authorization") String basicCredentials);
	
	@PUT(PATH + "/{id}")
	public Call<Connection> update(@Path("id") String id,
			@Body Connection Connection,
	    	@Header("token") String sessionToken,
	    	@Header("Authorization") String basicCredentials);

	@DELETE(PATH + "/{id}")
	public Call<Void> delete(@Path("id")  String id,
	    	@Header("token") String sessionToken,
	    	@Header("Authorization") String basicCredentials);
}
