/*
 * Declares Retrofit bindings for a REST server's component data, categories, tags, mockups and job
 * definitions. Retrofit generates the implementation, and each method returns a Call that sends
 * nothing until it is executed or enqueued. Every method passes the same two credentials as
 * headers: the session token as "token" and the basic credentials as "Authorization". Paths are
 * relative and resolve against the base URL of the Retrofit instance; a leading slash would
 * resolve from the host root instead.
 */
package com.elnetec.xatester.clientapi;

import java.util.Collection;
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

public interface IComponentDataService
{
	/**
	 * ILicenseServerService builds its component lookup from this constant, so changing it moves
	 * both interfaces to the new path.
	 */
	public final static String COMPONENTDATA_PATH = "component";
	public final static String CATEGORY_PATH = "category";
	
	/**
	 * Fetches one page of component data. The filter is sent with encoded=true, so Retrofit
	 * inserts it as given and the caller must percent-encode it first. Retrofit leaves out a query
	 * parameter whose value is null, so a null filter or sort sends no parameter at all. The
	 * parameter named metdata goes out as the query key "metadata".
	 */
	@GET(COMPONENTDATA_PATH)
	public Call<Collection<ComponentData>> getComponentDataList(@Query("page") int page,
            @Query("size") int size,
            @Query(value="filter", encoded=true)  String filter,
            @Query("sort") String sort,
            @Query("metadata") boolean metdata,
            @Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);
	
	/**
	 * Both path segments come from the arguments. Retrofit percent-encodes path values by default,
	 * so a slash inside componentName is escaped and does not add a path level.
	 */
	@GET("environment/{environmentId}/component/{componentName}")
	public Call<List<ComponentData>> findByComponentNameAndEnvironment (@Path("environmentId") String environmentId,
			@Path("componentName") String componentName,
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

	@GET("component/search/findByComponentName")
	public Call<Collection<ComponentData>> findByComponentName (@Query("componentName") String componentName,			
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

	/**
	 * The overwrite flag is always sent, as "true" or "false", along with the JSON body.
	 */
	@POST(COMPONENTDATA_PATH)
	public Call<ComponentData> addComponentData(@Body ComponentData componentData,
			@Query("overwrite") boolean overwrite,
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);
	
    /**
     * compileValues is always sent as a query flag with the id lookup.
     */
    @GET(COMPONENTDATA_PATH + "/{id}")
    public Call<ComponentData> getComponentData(@Path("id") String id,
			@Query("compileValues") boolean compileValues,
            @Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

    @PUT(COMPONENTDATA_PATH + "/{id}")
    public Call<ComponentData> updateComponentData(@Path("id") String id,
    		@Body ComponentData componentData,
    		@Header("token") String sessionToken,
    		@Header("Authorization") String basicCredentials);

    /**
     * Call<Void> ignores any response body, so the caller can only check the status code.
     */
    @DELETE(COMPONENTDATA_PATH + "/{id}")
    public Call<Void> deleteComponentData(@Path("id")  String id,
    		@Header("token") String sessionToken,
    		@Header("Authorization") String basicCredentials);

    /**
     * Tags live at "listtags", outside the component path, but carry the same two credential
     * headers.
     */
    @GET("listtags")
	public Call<List<String>> getTags(@Header("token") String sessionToken,
			@Header("Authorization") String basicCredentials);

    @GET(CATEGORY_PATH)
	public Call<Collection<Category>> getCategoryList(@Query("page") int page,
            @Query("size") int size,
            @Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

    @DELETE(CATEGORY_PATH + "/{id}")
	public Call<Void> deleteCategory(@Path("id")  String id,
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

    @POST(CATEGORY_PATH)
	public Call<Category> addCategory(@Body Category category,
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

    @PUT(CATEGORY_PATH + "/{id}")
	public Call<Category> updateCategory(@Path("id") String id,
    		@Body Category category,
    		@Header("token") String sessionToken,
    		@Header("Authorization") String basicCredentials);
	/**
	 * Mockups are paged and filtered the same way as component data, with the same rule that the
	 * filter must be encoded beforehand.
	 */
	@GET("mockup")
	public Call<List<MockupData>> queryMockups(@Query("page") int page,
            @Query("size") int size,
            @Query(value="filter", encoded=true)  String filter,
            @Query("sort") String sort,
            @Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

	@GET("mockup/{id}")
	Call<MockupData> readMockup(@Path("id") String id,
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

	@GET("jobdefinition/{id}")
	Call<JobDefinition> readJobDefinition(@Path("id") String id,
			@Header("token") String sessionToken,
            @Header("Authorization") String basicCredentials);

}
