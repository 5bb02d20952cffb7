/*
 * Fetches coverage and recorded-output files from a host over FTP into a local temp folder, and
 * creates a per-execution folder in a user's remote home. Both public extract methods delegate to
 * one private routine that logs in, picks the host and remote folder by debug type, lists files by
 * suffix and downloads each one. Credentials come from the environment's service account when one
 * is set, otherwise from the caller's user id and password. Every FTP session is closed in a
 * finally block, even when a step throws.
 */
package com.elnetec.xatester.xaunit.cc;

import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.execution.DefaultLogger;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.util.FTPHostClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.jdom2.JDOMException;

public class CodeCoverageFileExtractor {
  
  /**
   * Coverage files match either the .zip or the .cczip suffix and are read in binary mode from the
   * collector folder.
   */
  public static List<File> extractCCFiles(final IExecutionContext context, final String executionId, final String userId, final String password, final IProgressMonitor pmonitor) throws IOException {
    return extractFiles(context, executionId, userId, password, pmonitor, ".zip", ".cczip", IContext.DebugType.CODECOVERAGE);
  }

  /**
   * Recorded-output files match .xml, passed twice because only one suffix applies, and are read
   * from the user's home folder on the server address.
   */
  public static List<File> extractStubFiles(final IExecutionContext context, final String executionId, final String userId, final String password, final IProgressMonitor pmonitor) throws IOException {
    return extractFiles(context, executionId, userId, password, pmonitor, ".xml", ".xml", IContext.DebugType.RECORD_OUTPUT);
  }

  /**
   * Uses the same login rule as extractFiles and always connects to the RECORD_OUTPUT address, the
   * environment's server address.
   */
  public static void createStubDirectory(final IExecutionContext context, final String executionId, final String userId, final String password, final IProgressMonitor pmonitor) throws IOException {
    final SubMonitor monitor = SubMonitor.convert(pmonitor);
    final ILogger logger = new DefaultLogger(ILogger.Severity.LOG);
    
    final FTPHostClient client = new FTPHostClient(context.getEnvironment().getFTPType());
    try {
      monitor.setTaskName(new StringBuilder().append("Connecting to ").append(getIpAddress(context, IContext.DebugType.RECORD_OUTPUT)).toString());
      // A service account set on the environment takes precedence over the passed credentials; if
      // its password is missing, the call fails before connecting.
      if (context.getEnvironment().getSystemUserId().isPresent()) {
        if (!context.getEnvironment().getSystemPassword().isPresent()) {
          throw new IllegalArgumentException(new StringBuilder().append(
              "No password is available for the service account user: ").append(
              context.getEnvironment().getSystemUserId().get()).append(
              " for the environment:").append(context.getEnvironment().getLabel()).toString());
        }
        client.connect(getIpAddress(context, IContext.DebugType.RECORD_OUTPUT), 21, context.getEnvironment().getSystemUserId().get(),
            context.getEnvironment().getSystemPassword().get(), logger, "CC");
      } else {
        client.connect(getIpAddress(context, IContext.DebugType.RECORD_OUTPUT), 21, userId, password, logger, "CC");
      }
      
      // The home path is taken for the passed userId, not for the context's user, and get() throws
      // if the environment returns absent.
      final String userDir = context.getEnvironment().getUserHomePath(userId).get();
      
      monitor.setTaskName("Changing working directory");
      final boolean changed = client.getFtpClient().changeWorkingDirectory(userDir);
      if (!changed) { 
        throw new IOException(new StringBuilder().append("Unable to change the working directory to ").append(userDir).append(". Error from  FTP: ").append(client.getFtpClient().getReplyString()).toString());
      }
      
      client.makeDirectory(executionId);
      
      // Change permissions to make it readable by CC
      IPath path = new Path(userDir).append(executionId);
      
      logger.log("CC", ILogger.Severity.INFO, "Changing permissions to CC directory to 777: ", path.toString());
      // SITE chmod is sent with the full path; a false reply aborts with an IOException.
      final boolean result = client.getFtpClient().sendSiteCommand(new StringBuilder().append("chmod 777 ").append(path.toString()).toString());
      if (!result) {
        throw new IOException(new StringBuilder().append("Unable to change permission on jobdirectory: ").append(path).toString());
      }
    } finally {
      client.close();
    }
  }
  
  /**
   * fileExtensionIdz15 is a second accepted suffix: a file passes the filter if its name ends with
   * either one, so with .zip and .cczip run1.cczip passes and run1.txt does not.
   */
  private static List<File> extractFiles(final IExecutionContext context, final String executionId, final String userId, final String password, final IProgressMonitor pmonitor, final String fileExtension, final String fileExtensionIdz15, IContext.DebugType debugType) throws IOException {
    final SubMonitor monitor = SubMonitor.convert(pmonitor);
    final List<File> res = new ArrayList<>();
    final ILogger logger = new DefaultLogger(ILogger.Severity.LOG);
    final FTPHostClient client = new FTPHostClient(context.getEnvironment().getFTPType());
    try {
      monitor.setTaskName(new StringBuilder().append("Connecting to ").append(getIpAddress(context, debugType)).toString());
      // The credentials are chosen the same way as in createStubDirectory.
      if (context.getEnvironment().getSystemUserId().isPresent()) {
        if (!context.getEnvironment().getSystemPassword().isPresent()) {
          throw new IllegalArgumentException(new StringBuilder().append(
              "No password is available for the service account user: ").append(
              context.getEnvironment().getSystemUserId().get()).append(
              " for the environment:").append(context.getEnvironment().getLabel()).toString());
        }
        client.connect(getIpAddress(context, debugType), 21, context.getEnvironment().getSystemUserId().get(),
            context.getEnvironment().getSystemPassword().get(), logger, "CC");
      } else {
        client.connect(getIpAddress(context, debugType), 21, userId, password, logger, "CC");        
      }

      String remotePath = null;
      // Coverage switches to binary transfer and uses the collector file root plus executionId;
      // recorded output keeps the default transfer type and uses the context user's home plus
      // executionId. Any other type is rejected after connecting, and the finally block still
      // closes the session.
      if (debugType == IContext.DebugType.CODECOVERAGE) {
        client.getFtpClient().setFileType(FTP.BINARY_FILE_TYPE);    
        remotePath = new Path(getFolderPath(context, debugType)).append(executionId).toString();
      } else if (debugType == IContext.DebugType.RECORD_OUTPUT) {
        remotePath = new Path(context.getEnvironment().getUserHomePath(context.getUserId()).get()).append(executionId).toString();
      } else {
        throw new IllegalArgumentException("Only CODECOVERAGA and RECORD_OUTPUT allowed");
      }
      
      monitor.setTaskName("Changing working directory");
      // If the folder cannot be entered, the FTP reply text is added to the exception to show why.
      final boolean changed = client.getFtpClient().changeWorkingDirectory(remotePath);
      if (!changed) { 
        throw new IOException(new StringBuilder().append("Unable to change the working directory to ").append(remotePath).append(". Error from  FTP: ").append(client.getFtpClient().getReplyString()).toString());
      }
      
      final FTPFile[] files = client.getFtpClient().listFiles(remotePath, new FTPFileFilter() {
        @Override
        public boolean accept(final FTPFile file) {
          if (!file.getName().endsWith(fileExtension) && !file.getName().endsWith(fileExtensionIdz15)) {
            return false;
          }
          return true;
        }
      });
      // A null or empty listing means nothing is downloaded, no local folder is touched and an
      // empty list is returned.
      if (files != null && files.length > 0) {
        // The local target is the temp directory plus XaTester/executionId; with /tmp as temp and
        // execution 42 that is /tmp/XaTester/42.
        final IPath path = new Path(FileUtils.getTempDirectoryPath()).append("XaTester/" + executionId);
        final File dir = path.toFile();
        // Any earlier download for the same execution is deleted, so the result holds only the
        // files from this run.
        if (dir.exists()) {
          FileUtils.deleteDirectory(dir);
        }
        dir.mkdirs();
        // One work unit is reserved per file, and newChild(1) advances the monitor after each
        // download.
        monitor.beginTask("Downloading files", files.length);
        for (final FTPFile ftpFile : files) {
          try {
            monitor.subTask(new StringBuilder().append("File: ").append(ftpFile.getName()).toString());
          
            // Downloads by bare name, which relies on the working directory set above; the
            // callback streams the data into a local file of the same name and returns it.
            final File f = client.retrieveFile(ftpFile.getName(), new FTPHostClient.FileRetriever<File>() {
              @Override
              public File handle(final InputStream is) throws IOException {
                final File newFile = path.append(ftpFile.getName()).toFile();
                // The output stream is closed even if the copy fails part way.
                try (FileOutputStream os = new FileOutputStream(newFile)) {
                  IOUtils.copy(is, os);
                }
                return newFile;
              }
            });
            
            res.add(f);
            monitor.newChild(1);
          } catch (JDOMException | ParseException e) {
              throw new IOException("Unable to read file", e);
          }
        }
      }
    } finally {
      client.close();
    }
    return res;
  }

  private static String getFolderPath(final IExecutionContext context, IContext.DebugType debugType) {
    // Coverage uses the collector file root; any other type uses the home path for an empty user
    // id with /CC appended.
    return debugType == IContext.DebugType.CODECOVERAGE ? context.getEnvironment().getCollectorFileRoot() : context.getEnvironment().getUserHomePath("").get() + "/CC";
  }

  /**
   * Coverage prefers an IP set on the context and falls back to the environment's collector
   * address; every other type uses the environment's server address.
   */
  private static String getIpAddress(final IExecutionContext context, IContext.DebugType debugType) {
    if (debugType == IContext.DebugType.CODECOVERAGE) {
      if (context.getCodeCoverageIP().isPresent()) {
        return context.getCodeCoverageIP().get();
      } else {
        return context.getEnvironment().getCollectorIPaddress();
      }
    } else {
      return context.getEnvironment().getServerAddress();
    }
  }
  
}
