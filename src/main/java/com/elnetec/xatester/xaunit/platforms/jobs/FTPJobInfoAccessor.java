/*
 * Reads mainframe job status and spool output over an FTP connection by switching the server into
 * its JES file mode. Each read calls setup(), which installs the JES listing parser and sends
 * FILETYPE=JES and JESSTATUS=ALL. It sends them only once, until finish() restores FILETYPE=SEQ
 * and clears the flag. getJobInfo and both getSpoolFileContent methods call finish() in a finally
 * block, so every such call leaves the connection in sequential mode. Parsing of the job listing
 * is handed to the IJESStrategy, and spool text is fetched by retrieving a file named after the
 * job id.
 */
package com.elnetec.xatester.xaunit.platforms.jobs;

import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.elnetec.xatester.xaunit.platforms.JobInfo;
import com.elnetec.xatester.xaunit.util.FTPHostClient;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;

public class FTPJobInfoAccessor implements IJobInfoAccessStrategy
{
	static final String STR_JESINTERFACELEVEL = "JESINTERFACELEVEL"; //$NON-NLS-1$
	static final String STR_IS = "IS"; //$NON-NLS-1$
	static final String STR_FILETYPE = "FILETYPE"; //$NON-NLS-1$
	static final String FILETYPE_JES = "JES"; //$NON-NLS-1$
	static final String DDNAME_SYSMSG = "JESYSMSG"; //$NON-NLS-1$

	private String jesInterfaceLevel = null;
	private String ftpFileType = null;

	private final boolean DEBUG = false;

	/**
	 * True while the server is in JES mode; setup() returns early while it is set, and finish()
	 * clears it so the next setup() sends the site commands again.
	 */
	private boolean siteCommandJES = false;

	/**
	 * Default parser for job listings, replaceable through setJesStrategy; getJobInfo delegates to
	 * it after setup().
	 */
	private IJESStrategy jesStrategy = new JES2Strategy();

	/**
	 * Only passed on in initiate() when a new connection is opened, so setCodepage must be called
	 * before initiate() to have any effect.
	 */
	private String codepage, encoding;

	private final FTPClient fc;

	public FTPJobInfoAccessor(FTPClient fc)
	{
		this.fc = fc;
	}
	
	/**
	 * The FTPClient is built by FTPHostClient for the given FTP type instead of being supplied by
	 * the caller.
	 */
	public FTPJobInfoAccessor(IEnvironment.FTPType ftpType)
	{
		fc = FTPHostClient.createFTPClient(ftpType);
	}
	
	public void setJesStrategy(IJESStrategy jesStrategy)
	{
		this.jesStrategy = jesStrategy;
	}
	
	public void setCodepage(String codepage, String encoding)
	{
		this.codepage = codepage;
		this.encoding = encoding;
	}

	@Override
	public void finish() throws Exception
	{
		// A default FTPClientConfig removes the JES parser installed by setup(), so later listings
		// are parsed as ordinary files again.
		FTPClientConfig conf = new FTPClientConfig();

		fc.configure(conf);
		fc.sendSiteCommand("FILETYPE=SEQ"); //$NON-NLS-1$

		siteCommandJES = false;
	}

	public void disconnect()
	{
		try
		{
			fc.disconnect();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Puts the connection into JES mode; on the first call it also reads the server status to
	 * learn the interface level and confirm the file type.
	 */
	private void setup() throws Exception
	{
		if (siteCommandJES)
		{
			return;
		}

		FTPClientConfig conf = new FTPClientConfig(SimpleJesFileParser.class.getName());

		fc.configure(conf);
		fc.sendSiteCommand("FILETYPE=JES"); //$NON-NLS-1$
		fc.sendSiteCommand("JESSTATUS=ALL"); //$NON-NLS-1$

		// Grab the JES interface level and filetype
		if (jesInterfaceLevel == null)
		{
			// If no status line yields an interface level, jesInterfaceLevel stays null, and the
			// status is queried and checked again on every later setup().
			String status = fc.getStatus();
			String[] lines = StringUtils.split(status, "\n"); //$NON-NLS-1$
			for (String line : lines)
			{
				String[] words = line.toUpperCase().split(" "); //$NON-NLS-1$
				// Example: the status line "X-JESINTERFACELEVEL IS 2" splits into three words, so
				// the level becomes "2".
				if ((words.length > 2) && words[0].endsWith(STR_JESINTERFACELEVEL) && words[1].equals(STR_IS))
				{
					jesInterfaceLevel = words[2];
				}
				if (words[0].endsWith(STR_FILETYPE))
				{
					ftpFileType = words[1];
				}
			}

			// A server that does not report FILETYPE JES is rejected before any job is read, and
			// siteCommandJES remains false.
			if (!FILETYPE_JES.equals(ftpFileType))
			{
				throw new Exception("FILETYPE " + ftpFileType + " not supported. It must be " + FILETYPE_JES); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		siteCommandJES = true;
	}

	public String getJesInterfaceLevel() throws Exception
	{
		// setup() runs only while the level is unknown, so repeated calls do not resend site
		// commands.
		if (Strings.isNullOrEmpty(jesInterfaceLevel))
		{
			setup();
		}
		return jesInterfaceLevel;
	}

	public String[] getJobs() throws Exception
	{
		setup();
		return fc.listNames("*"); //$NON-NLS-1$
	}

	public void printJobs() throws Exception
	{
		setup();
		for (FTPFile file : fc.listFiles())
		{
			System.out.println("jobinfo: " + file.getRawListing()); //$NON-NLS-1$
		}
	}

	@Override
	public JobInfo getJobInfo(String jobId) throws Exception
	{
		return getJobInfo(jobId, false);
	}

	public JobInfo getJobInfo(String jobId, boolean includeFiles) throws Exception
	{
		try
		{
			JobInfo info = new JobInfo();
			info.jobId = jobId;
			setup();
			jesStrategy.parse(fc, info);
			if (includeFiles)
			{
				// Reads at most 1,000,000 characters, starting at offset 0, of the job's whole
				// spool output through the ".x" file.
				info.filesContent = getSpoolFileContent(jobId, 0, 1000000);
			}
			return info;
		}
		finally
		{
			finish();
		}
	}

	public String getJesSysMessage(JobInfo info)
	{
		info.getSteps();
		return ""; //$NON-NLS-1$
	}

	@Override
	public String getSpoolFileContent(int count, String jobId, int start, int maxBytes) throws Exception
	{
		// Spool files are numbered from 1; for example, job id "J1" with count 2 retrieves "J1.2".
		Preconditions.checkArgument(count > 0, "The spoolfile number must be 1 or larger");
		try
		{
			setup();
			String fileName = jobId + "." + count; //$NON-NLS-1$
			return readFile(fileName, start, maxBytes);
		}
		finally
		{
			finish();
		}
	}

	@Override
	public String getSpoolFileContent(String jobId, int start, int maxBytes) throws Exception
	{
		try
		{
			setup();
			// In the z/OS FTP JES interface, the suffix ".x" retrieves all spool files of the job
			// as one stream.
			String fileName = jobId + ".x"; //$NON-NLS-1$
			return readFile(fileName, start, maxBytes);
		}
		finally
		{
			finish();
		}
	}

	/**
	 * Reads in 1024-character chunks until the end of the stream or until maxBytes is reached.
	 * Because the count is checked only between chunks, the result can exceed maxBytes by up to
	 * 1023 characters. With maxBytes 1500, two full chunks give readLen 2048, and the truncation
	 * notice is appended.
	 */
	private String readFile(String fileName, int start, int maxBytes) throws IOException
	{
		BufferedReader reader = null;
		try
		{
			InputStream is = fc.retrieveFileStream(fileName);
			if (is != null)
			{
				reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder b = new StringBuilder();

				int size = 1024;
				int readLen = 0;
				char[] chars = new char[1024];

				// The offset is skipped on the raw stream before the reader has buffered anything,
				// so start is counted in bytes.
				is.skip(start);

				while ((readLen < maxBytes) && ((size = reader.read(chars, 0, 1024)) != -1))
				{
					{
						readLen += size;
						// A short final read is copied to its length so characters left from the
						// previous chunk are not appended.
						if (size == 1024)
						{
							b.append(chars);
						}
						else
						{
							b.append(Arrays.copyOf(chars, size));
						}
					}
				}
				if (readLen >= maxBytes)
				{
					b.append(IOUtils.LINE_SEPARATOR).append("***** OUTPUT WAS TRUNCATED TO " + maxBytes + " BYTES ******"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				return b.toString();
			}
			// A null stream, meaning the server did not open the transfer, yields an empty string.
			return ""; //$NON-NLS-1$
		}
		catch (IOException e)
		{
			// A read error is printed and the method falls through to return an empty string,
			// though the completion check in finally can still throw.
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e) // NOPMD
				{
					// ignore
				}
				// The FTP transfer must be completed, after its stream is closed, before the next
				// command is sent on this connection. It is only done when a stream was opened.
				if (!fc.completePendingCommand())
				{
					throw new IOException("Unable to read the spool files"); //$NON-NLS-1$
				}
			}
		}
		return ""; //$NON-NLS-1$
	}

	@Override
	public void initiate(String userId, String password, String serverAddress, int port, int ftpPort, IEnvironment.SocketType socketType, ILogger logger, String tag, String certificate)
			throws SocketException, IOException
	{
		// Only serverAddress, ftpPort, userId, password, logger and tag are used here; an existing
		// connection is reused as is.
		if (!fc.isConnected())
		{
			FTPHostClient client = new FTPHostClient(fc);
			client.setCodepage(codepage, encoding);
			client.connect(serverAddress, ftpPort, userId, password, logger, tag);
		}
	}
}
