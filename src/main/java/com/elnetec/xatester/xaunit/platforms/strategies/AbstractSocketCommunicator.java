/*
 * Base socket communicator that opens a SocketClient, sends one serialized request and turns the
 * text reply into a HostResponseMessage. initiate() must run first, because it creates the client
 * that executeAsync() checks for. Both close() and executeAsync() disconnect that client. A reply
 * is accepted only when its numeric response code is in okReturnCodes, which defaults to {0} and
 * can be replaced through setOkReturnCodes(); any other reply raises InvalidCredentialsException
 * or ServerResponseException. generateJobDirName() is a separate static helper for random job
 * directory names.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.exceptions.CommunicationException;
import com.elnetec.xatester.xaunit.exceptions.InvalidCredentialsException;
import com.elnetec.xatester.xaunit.exceptions.ServerResponseException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.HostResponseMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.IHostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.SocketClient;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.UUID;

public abstract class AbstractSocketCommunicator implements IHostCommunicator
{
	protected final ILogger logger;
	protected final String tag;
	protected SocketClient client;
	/**
	 * Codes compared against the parsed response code in isOK(). The array is used as given, so an
	 * empty array rejects every reply.
	 */
	protected int[] okReturnCodes = new int[]{ 0 };

	public AbstractSocketCommunicator(ILogger logger, String tag) {
		this.logger = logger;
		this.tag = tag;
	}
	
	/**
	 * @return the allowed return codes that signify successful host operations
	 */
	protected int[] getOKReturnCodes() {
		return okReturnCodes;
	}

	/**
	 * Generates directory name based on the version used
	 * @param version - version of the host
	 * @return random UUID, or its first 13 characters for V141
	 */
	public static String generateJobDirName(IEnvironment.Version version)
	{
		// A UUID string is 36 characters, e.g. 123e4567-e89b-12d3-a456-426614174000. NEWEST keeps
		// all of it, V141 keeps the first 13 characters (123e4567-e89b), and any other version
		// throws.
		String s = UUID.randomUUID().toString();
		switch( version )
		{
		case NEWEST:
			return s;
		case V141: // 13 symbols
			return s.substring( 0, 13 );
		default:
			throw new UnsupportedOperationException( "Version not implemented yet" );
		}
	}
	
	@Override
	public void setOkReturnCodes(int[] okReturnCodes) {
		this.okReturnCodes = okReturnCodes;
	}
	
	@Override
	public void initiate(String address, int port, int ftpPort, int timeoutSeconds, IEnvironment.SocketType socketType, String userName, String password, String certificate) throws UnknownHostException, IOException {
		logger.log(tag, ILogger.Severity.VERBOSE, "Connecting to Host Server ", address, ":", port, " socketType:", socketType.name(), "...");
		// Each call builds a new client that replaces any previous one, and the socket type is
		// passed to SocketClient unchanged.
		client = new SocketClient(address, port, socketType);
		client.connect(timeoutSeconds);				
		logger.log(tag, ILogger.Severity.VERBOSE, "Connected to Host Server");
	}
	
	@Override
	public void close() {		
		// Does nothing when initiate() was never called, because client is still null.
		if (client != null) client.disconnect();
	}	
	
	@Override
	public HostResponseMessage executeAsync(IHostRequestMessage request) throws ServerResponseException, CommunicationException, IOException {
		// The one-argument form always disconnects after the exchange, whether it returns or
		// throws.
		return executeAsync(request, true);
	}
	/**
	 * 
	 * @param request - object containing HOST message (communications area)
	 * @param closeConnection - flag whether to close connection after the call 
	 * @return response from the server
	 * @throws IOException - if there is an attempt to use closed socket
	 * @throws CommunicationException - unsuccessful communication with the host 
	 * @throws ServerResponseException - user is not authorized, or server got an exception during the request processing
	 */
	protected HostResponseMessage executeAsync(IHostRequestMessage request, boolean closeConnection) throws IOException, CommunicationException, ServerResponseException
	{
		// Throws IllegalArgumentException when initiate() has not yet created a client; this check
		// sits outside the try, so no disconnect follows it.
		Preconditions.checkArgument(client != null, "initiate() must be called before execute");
		try {						
			logger.log(tag, ILogger.Severity.VERBOSE, "Sending request to host");
			
			String requestMessage = request.serialize();
			// we do not log plain password - only obfuscated
			logger.log(tag, ILogger.Severity.LOG, "Request to host: ", request.serialize(false));
			// The full serialized form is what gets sent; only the log line above uses
			// serialize(false).
			Optional<String> responseTxt = client.sendMessage(requestMessage);				
			
			// An absent reply is treated as the host dropping the connection and becomes a
			// CommunicationException.
			if (!responseTxt.isPresent())
				throw new CommunicationException("Handling of request was unsuccessful. Host closed the connection of unknown reasons");
			
			logger.log(tag, ILogger.Severity.LOG, "Response from host: ", responseTxt.get());				

			String txt;
			int cindex; 
			// Control characters are stripped before parsing. For example, for a reply "OK"
			// followed by carriage return and line feed, cindex is 2 and both trailing characters
			// are removed.
			if ((cindex = CharMatcher.JAVA_ISO_CONTROL.indexIn(responseTxt.get())) != -1) {
				logger.log(tag, ILogger.Severity.WARNING, "Server response message contained control character at position ", cindex, ", but it was removed automatically");
				txt = CharMatcher.JAVA_ISO_CONTROL.removeFrom(responseTxt.get());				
			}
			else txt = responseTxt.get();
			
			HostResponseMessage response = HostResponseMessage.parse(txt);
			logger.log(tag, ILogger.Severity.LOG, "Response received from Host. Message:", response.getResponseMessage(), " JobId:", response.getJobId());
			if (!Strings.isNullOrEmpty(response.getJobId()))
			{
				logger.log(tag, ILogger.Severity.INFO, "Job has been started at host with JobId:", response.getJobId());			
			}
						
			if (!isOK(response))
			{		
				// Among rejected replies, the literal code "0008" is turned into
				// InvalidCredentialsException. Every other rejected code becomes a
				// ServerResponseException that carries the cleaned reply text.
				if("0008".equals(response.getResponseCode()))
				{
					throw new InvalidCredentialsException(response.getResponseMessage(),response.getResponseCode());
				} else
				{
					throw new ServerResponseException(txt, response.getResponseMessage(), response.getResponseCode());	
				}
				
			}				
			return response;
		}
		finally
		{
			// Runs after a normal return and after every exception thrown inside the try, so with
			// closeConnection true the socket is never left open after this call.
			if (closeConnection) client.disconnect();
		}
	}
		
	private boolean isOK(HostResponseMessage response) {
		// The code string is parsed as an int, so "0000" matches the default 0 and "0008" would
		// match 8. A non-numeric code raises NumberFormatException, which leaves executeAsync
		// after the finally block has disconnected.
		int responseCode = Integer.parseInt(response.getResponseCode());
		for(int r : okReturnCodes) { 
			if (r == responseCode) return true;
		}		
		return false;
	}
}
