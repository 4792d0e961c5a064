/*
 * Database access: full copy into a file, or increments into memory.
 */
package com.galmetec.blacklist.dbfilememory;

public interface IDbFMBlackListDAO<T extends IDbFMBlackMemory<?,?,?>> {
	public void syncDB2FileAll(IDbFMBlackFile blackFile);
	public void syncDB2MemInc(T blackMemory);
}
