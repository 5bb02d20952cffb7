/*
 * Implements the host-process strategy steps for FTP-script communication, holding only the
 * execution context and a log file. Of the steps, only initiate acts: it deletes an existing log
 * file before anything else runs. Submit, execute and close have empty bodies, and handleError and
 * retrieve hand back null instead of an execution result.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * a {@link HostProcess.IHostProcessStrategy} implementation that uses FTP scripts to communicate with the host.
 */
@Deprecated
public class FTPProcessScriptStrategy implements HostProcess.IHostProcessStrategy<IExecutionResult>
{

   private final IExecutionContext context;
   private final File logFile;
   
   /**
    * @param executionContext
    * @param logFile
    */
   public FTPProcessScriptStrategy(ILogger logger, IEnvironment environment, Optional<String> workingDir, IExecutionContext executionContext,
         File logFile)
   {
      this.context = executionContext;
      this.logFile = logFile;
   }

   /**
    * @param ftp
    * @param executionContext
    * @param logFile
    */
   protected FTPProcessScriptStrategy(FTPClient ftp, ILogger logger, IEnvironment environment, Optional<String> workingDir, IExecutionContext executionContext,
         File logFile)
   {
      this.context = executionContext;
      this.logFile = logFile;
   }

   @Override
   public IExecutionResult handleError(String message, Exception e) throws Exception
   {
      return null;
   }

   @Override
   public void initiate(String address, int control, int ftp, int timeoutSeconds, IEnvironment.SocketType type, String user, String password, String certificate)
         throws SocketException, IOException
   {
      // Removing a log left from an earlier run means the file only ever holds output written
      // after this call.
      if(this.logFile.exists())
      {
         this.logFile.delete();
      }
   }

   @Override
   public void submit() throws Exception
   {

   }

   @Override
   public void execute(IProgressMonitor monitor) throws Exception
   {

   }

   @Override
   public IExecutionResult retrieve(IProgressMonitor monitor) throws Exception
   {
      // Callers get null here rather than an IExecutionResult, so anything reading the result must
      // handle null.
      return null;
   }

   @Override
   public void close()
   {
   }
}
