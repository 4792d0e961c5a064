/*
 * Contract for a blacklist: init prepares it, and isBlack tests one value.
 */
package com.galmetec.blacklist;

public interface IBlackList<T> {
	public void init();
	public boolean isBlack(T black);
}
