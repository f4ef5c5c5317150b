/*
 * Serializable record of an OS name, version, byte payload and file name, sent whole over object
 * streams; only the version and payload have getters.
 */
package mypack;

import java.io.Serializable;

public class FileObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String os;
	private String version;
	private byte[] data;
	private String fileName;

	public FileObject(String os, String version, byte[] data, String fileName)
	{
		this.os = os;
		this.version = version;
		this.data = data;
		this.fileName = fileName;
	}

	public String getVersion()
	{
		return version;
	}

	public byte[] getData()
	{
		return data;
	}
}
