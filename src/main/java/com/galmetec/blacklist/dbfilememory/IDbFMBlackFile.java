/*
 * Blacklist source file: validate checks it, and file2MemAll loads its contents into a memory
 * store and returns the store to use.
 */
package com.galmetec.blacklist.dbfilememory;

import com.galmetec.blacklist.BlackListException;

import java.io.File;

public interface IDbFMBlackFile {
	public void validate() throws BlackListException;
	public String getBlackFilePath();
	public File getBlackFile();
	public IDbFMBlackMemory<?,?,?> file2MemAll(IDbFMBlackMemory<?,?,?> memory);

}
