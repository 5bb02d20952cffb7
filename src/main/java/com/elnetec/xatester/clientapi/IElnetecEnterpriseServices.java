/*
 * Declares two JSON GET endpoints, one for the product version and one for the security mode, and
 * the classes that model their responses. Both calls deserialize into ElnetecEnterpriseServices,
 * which has one field per response shape: CesVersionResponse for the version call and securityMode
 * for the mode call. Neither call sends a token or credentials.
 */
package com.elnetec.xatester.clientapi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface IElnetecEnterpriseServices
{
	/**
	 * The Accept header asks the server to answer in JSON.
	 */
	@Headers("Accept: application/json")
	@GET("elnetec/ws/Config/version")
	Call<ElnetecEnterpriseServices> getVersion();
	
	@Headers("Accept: application/json")
	@GET("elnetec/ws/security/mode")
	Call<ElnetecEnterpriseServices> getSecurityMode();

	/**
	 * The field CesVersionResponse has the same name as its type. Java tells the two apart by
	 * context, so the setter's lowercase parameter cesVersionResponse assigns the field without
	 * needing "this.".
	 */
	public static class ElnetecEnterpriseServices
	{
		public CesVersionResponse CesVersionResponse;
		public securityMode securityMode;
		public CesVersionResponse getCesVersionResponse()
		{
			return CesVersionResponse;
		}
		public void setCesVersionResponse(CesVersionResponse cesVersionResponse)
		{
			CesVersionResponse = cesVersionResponse;
		}
		public securityMode getSecurityMode()
		{
			return securityMode;
		}
		public void setSecurityMode(securityMode securityMode)
		{
			this.securityMode = securityMode;
		}
	
	} // public static class ElnetecEnterpriseServices
	
	/**
	 * The lowercase class name is used as written: the field securityMode above refers to this
	 * type.
	 */
	public static class securityMode
	{
		/**
		 * Both codes default to 0 until the response sets them.
		 */
		public int reasonCode;
		public int returnCode;
		public String authenticationMode;

		public int getReasonCode()
		{
			return reasonCode;
		}
		public void setReasonCode(int reasonCode)
		{
			this.reasonCode = reasonCode;
		}
		public int getReturnCode()
		{
			return returnCode;
		}
		public void setReturnCode(int returnCode)
		{
			this.returnCode = returnCode;
		}
		public String getAuthenticationMode()
		{
			return authenticationMode;
		}
		public void setAuthenticationMode(String authenticationMode)
		{
			this.authenticationMode = authenticationMode;
		}
		
	} // public static class securityMode
	
	/**
	 * Holds the version answer: two status codes and a nested productVersion object that carries
	 * the version details.
	 */
	public static class CesVersionResponse
	{
		public int reasonCode;
		public int returnCode;
		public productVersion productVersion;
		
		public int getReasonCode()
		{
			return reasonCode;
		}
		public void setReasonCode(int reasonCode)
		{
			this.reasonCode = reasonCode;
		}
		public int getReturnCode()
		{
			return returnCode;
		}
		public void setReturnCode(int returnCode)
		{
			this.returnCode = returnCode;
		}
		public productVersion getProductVersion()
		{
			return productVersion;
		}
		public void setProductVersion(productVersion productVersion)
		{
			this.productVersion = productVersion;
		}
	
	} // public static class CesVersionResponse
	
	/**
	 * Reports whether a newer version is available, together with the version string.
	 */
	public static class productVersion
	{
		public boolean newerVersionAvailable;
		public String version;
		
		public boolean isNewerVersionAvailable()
		{
			return newerVersionAvailable;
		}
		public void setNewerVersionAvailable(boolean newerVersionAvailable)
		{
			this.newerVersionAvailable = newerVersionAvailable;
		}
		public String getVersion()
		{
			return version;
		}
		public void setVersion(String version)
		{
			this.version = version;
		}
	
	} // public static class productVersion
	
} // public interface IElnetecEnterpriseServices
