/*
 * Declares Retrofit bindings for test cases stored under "testcase": a paged, filtered, sorted
 * query and create, read, update and delete by id. The interface also posts user events and
 * fetches the server configuration. Every call carries the session token and the basic credentials
 * as headers.
 */
package com.elnetec.xatester.clientapi;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IContextDataService
{
	public final static String PATH = "testcase";
	public final static String SUITEPATH = "suite";
	
	/**
	 * The filter is marked encoded, so it must be percent-encoded before the call; null filter or
	 * sort values are left out of the URL.
	 */
	@GET(PATH)
	public Call<List<Context>> query(
			@Query("page") int page,
			@Query("size") int size,
			@Query(value="filter", encoded=true)  String filter,
			@Query("sort") String sort,
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

	@POST(PATH)
    public Call<Context> create(@Body Context session,
                                @Header("token") String sessionToken,
                                @Header("Authorization") String basicCredentials);

	@GET(PATH + "/{id}")
    public Call<Context> read(@Path("id") String id,
    		@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

	/**
	 * updateContent is always sent as a query flag next to the context body.
	 */
	@PUT(PATH + "/{id}")
    public Call<Context> update(@Path("id") String id,
        @Body Context context,
        @Header("token") String sessionToken,
        @Header("Authorization") String basicCredentials,
        @Query("updateContent") boolean updateContent);

	@DELETE(PATH + "/{id}")
    public Call<ComponentData> delete(@Path("id")  String id,
    		@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

	/**
	 * Posts a UserEvent as the body and returns Call<Void>, so only the response status is
	 * available.
	 */
	@POST("userevent")
	public Call<Void> userEvent(@Body UserEvent userEvent,
    	    	    @Header("token") String sessionToken,
    	    	    @Header("Authorization") String basicCredentials);
	
	/**
	 * Reads the server configuration; it takes no arguments besides the two credential headers.
	 */
	@GET("serverconfig")
	public Call<ServerConfig> getServerConfig(	@Header("token") String sessionToken,
    	    	    @Header("Authorization") String basicCredentials);
	
}
