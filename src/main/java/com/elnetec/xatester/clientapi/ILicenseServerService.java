/*
 * Declares Retrofit bindings for authenticating against the server and for read-only lookups of
 * environments, connections and components. It also uploads and fetches execution results and
 * reads code coverage data. The authenticate calls return a ServerToken, and the other calls take
 * the token and the basic credentials as headers. Paths reuse the constants of
 * IEnvironmentService, IConnectionService and IComponentDataService, so those resources stay at
 * the same URLs in every interface.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.xatester.xaunit.cc.CodeCoverageData;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ILicenseServerService {

	/**
	 * Sends the basic credentials as "Authorization" and the client address as the "ipaddress"
	 * query parameter.
	 */
	@POST("authenticate")
    Call<ServerToken> authenticate(@Header("Authorization") String basicCredentials, @Query("ipaddress") String ipAddress);
	
	/**
	 * Server authentication sends no headers, query or body from this interface.
	 */
	@POST("authenticate/server")
	Call<ServerToken> authenticate();
	
	@GET(IEnvironmentService.PATH + "/{id}")
	Call<Environment> getEnvironment(@Path("id") String id, @Header("token") String token,
	            @Header("Authorization") String basicCredentials);
	
	@GET(IEnvironmentService.PATH)
	Call<List<Environment>> getEnvironments(@Header("token") String token,
            @Header("Authorization") String basicCredentials);
	
	@GET(IConnectionService.PATH + "/{id}")
    public Call<Connection> getConnection(@Path("id") String id, @Header("token") String token,
            @Header("Authorization") String basicCredentials);
	
	@GET(IConnectionService.PATH)
	public Call<List<Connection>> getConnections(@Header("token") String token,
            @Header("Authorization") String basicCredentials);

	@GET(IComponentDataService.COMPONENTDATA_PATH + "/{id}")
	public Call<Connection> getComponent(@Path("id") String id, @Header("token") String token,
            @Header("Authorization") String basicCredentials);

	/**
	 * Posts the result as the JSON body and receives the server's ExecutionResultUpload in return.
	 */
	@POST("result")
    public Call<ExecutionResultUpload> upload(@Body ExecutionResultUpload executionResult, @Header("token") String token,
            @Header("Authorization") String basicCredentials);
	
	@GET("result/{id}")
	public Call<ExecutionResult> getResult(@Path("id") String id, @Header("token") String token,
            @Header("Authorization") String basicCredentials);

	/**
	 * Both the environment id and the code coverage id are substituted into the path.
	 */
	@GET("codecoverage/environment/{environmentId}/ccid/{ccid}")
	public Call<List<CodeCoverageData>> getCodeCoverage(@Path("environmentId") String environmentId, @Path("ccid") String ccid,
            @Header("token") String token,
            @Header("Authorization") String basicCredentials);

	/**
	 * Holds the authentication answer. token and authenticationToken are separate fields that only
	 * the one-argument constructor sets to the same value; the setters change each one on its own
	 * afterwards.
	 */
	public static class ServerToken
	{
		private String token;
		private boolean disabled;
		private String message;
		private String authenticationToken;

		/**
		 * Stores the same string in both token fields.
		 */
		public ServerToken(String token)
		{
			this.token = token;
			this.authenticationToken = token;
		}

		/**
		 * The no-argument constructor leaves both tokens null, disabled false and message null.
		 */
		public ServerToken()
		{
			this.token = null;
			this.authenticationToken = null;
		}

		public String getToken()
		{
			return token;
		}

		public void setToken(String token)
		{
			this.token = token;
		}

		public boolean isDisabled()
		{
			return disabled;
		}

		public void setDisabled(boolean disabled)
		{
			this.disabled = disabled;
		}

		public String getMessage()
		{
			return message;
		}

		public void setMessage(String message)
		{
			this.message = message;
		}

		public String getAuthenticationToken()
		{
			return authenticationToken;
		}

		public void setAuthenticationToken(String authtoken)
		{
			this.authenticationToken = authtoken;
		}
	}
}
