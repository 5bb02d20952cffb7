/*
 * Splits a slash-separated data path into segments and keeps the original text alongside them.
 * removeFirstSegment and append return new instances instead of changing this one. Segment queries
 * work on the parsed array, while equals and hashCode use only the text.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class DataPath {
	private final String path;
	private final String[] segments;
	
	private static final DataPath EMPTY = new DataPath("");
	
	public static final DataPath empty() {
		return EMPTY;
	}

	public boolean isEmpty() {
		if(segments.length ==0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	public static DataPath create(String path) {
		Preconditions.checkNotNull(path,"Path cannot be null");
		return new DataPath(path);
	}
	
	/**
	 * One leading and one trailing slash are dropped, and StringUtils.split skips empty tokens, so
	 * "/a//b/" gives segments [a, b] while path keeps the text as given.
	 */
	private DataPath(String path) {
		this.path=  path;
		String s = path;
		if(path.startsWith("/")) {
			s = path.substring(1);
		}
		if(s.endsWith("/")) {
			s = StringUtils.substringBeforeLast(s,  "/");
		}
		this.segments = StringUtils.split(s,"/");
	}
	
	
	/**
	 * Rebuilds the text with a leading slash, e.g. [b, c] becomes "/b/c".
	 */
	private DataPath(String[] segments) {
		this.segments = segments;
		this.path = "/" + StringUtils.join(segments, "/");
	}
	
	// removes a given amount of segments from the beginning of the path
	public DataPath removeFirstSegment(int count) {
		Preconditions.checkArgument(this.segments.length >= count, "Cannot remove more segments than what path contains");
		if(segments.length>0) {
			return new DataPath(Arrays.copyOfRange(segments, count, segments.length));
		}
		else {
			return new DataPath("");
		}
	}
	
	public DataPath append(DataPath path) {
		// Adds a slash only when neither side has one, so "a" plus "b" gives "a/b"; "a/" plus "/b"
		// still parses to two segments.
		if (this.path.endsWith("/") || path.getPath().startsWith("/")) {
			return new DataPath(this.path + path.getPath());
		}
		
		return new DataPath(this.path+ "/" + path.getPath());
	}
	
	public String getPath() {
		return this.path;
	}
	
	public String getFieldName() {
		String[] segments = getSegments();
		if(segments.length==0) {
			return "";
		}
		if(!segments[segments.length-1].equals("*")) {
			return segments[segments.length-1];
		}
		else if(segments.length>1){
			return segments[segments.length-2];
		}
		else {
			return "";
		}
	}

	public String getFirstSegment() {
		return segments.length > 0 ? segments[0] : "";
	}
	
	public String getLastSegment() {
		final String[] s = getSegments();
		return s.length > 0 ? s[s.length -1] : "";
	}
	
	public String[] getSegments() {
		return segments;
	}
	
	public boolean includes(DataPath itemPath) {
		String[] segments = this.getSegments();
		String[] itemSegments = itemPath.getSegments();
		if(segments.length > itemSegments.length)
		{
			return false;
		}
		for (int i= 0; i < segments.length;i++) {
			String s1 = segments[i];
			String s2 = itemSegments[i];
			// A segment matches exactly or as that name with an index, so "/a/b" includes
			// "/a[2]/b/c" but not "/ab/b".
			if(!s2.equals(s1) && !s2.startsWith(s1+ "[")) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 1123;
		return prime + this.path.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DataPath))
			return false;
		DataPath that = (DataPath) obj;
		// Uses the raw text, so "/a/b" and "a/b" are unequal though their segments match.
		return this.path.equals(that.path);
	}
	
	@Override
	public String toString() {
		return this.path;
	}
}
