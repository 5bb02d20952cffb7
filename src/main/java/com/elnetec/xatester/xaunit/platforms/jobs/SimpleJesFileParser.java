/*
 * Keeps each FTP listing line unparsed: every line read becomes one FTPFile that holds only its
 * raw text, and the pre-parse step passes the line list through unchanged.
 */
package com.elnetec.xatester.xaunit.platforms.jobs;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;

public class SimpleJesFileParser implements FTPFileEntryParser {

	public FTPFile parseFTPEntry(String listEntry) {

		FTPFile ftpFile = new FTPFile();
		ftpFile.setRawListing(listEntry);
		return ftpFile;
	}

	public String readNextEntry(BufferedReader reader) throws IOException {
		return reader.readLine();
	}

	public List<String> preParse(List<String> orig) {
		return orig;
	}

}
