/*
 * Key-value store holding blacklist entries, which also keeps a last database index of type T
 * alongside the entries.
 */
package com.galmetec.blacklist.dbfilememory;

import java.util.List;
import java.util.Map;

public interface IDbFMBlackMemory<T,K,V> {
	public T getLastIndexInDB();
	public void setLastIndexInDB(T lastIndex);
	public boolean containsKey(K key);
	public void put(K key, V value);
	public V get(K key);
	public List<K> getKeys();

	public void putAll(Map<K, V> addData);
	public boolean remove(K key);
	public void removeAll();
	
	public IDbFMBlackMemory<T,K,V> newMemory();
	public int size();
}
