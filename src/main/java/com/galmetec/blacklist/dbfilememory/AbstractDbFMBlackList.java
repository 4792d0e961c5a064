/*
 * Base blacklist that keeps entries in a memory store, filled from a file and updated from a
 * database through a DAO. init validates the file, loads it fully into memory, then applies
 * incremental database changes on top. syncAll rewrites the file from the database and reloads
 * memory from it, while syncDB2MemInc applies only increments. Both hold the shared lock, so a
 * full reload and an increment never interleave. The file and memory must be set before init; a
 * null DAO just skips the database steps, and subclasses supply isBlack.
 */
package com.galmetec.blacklist.dbfilememory;

import com.galmetec.blacklist.IBlackList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDbFMBlackList<T> implements IBlackList<T> {
	private static final Logger logger = LoggerFactory.getLogger(AbstractDbFMBlackList.class);
	private IDbFMBlackFile dbBlackFile = null;
	private IDbFMBlackMemory<?,?,?> dbBlackMemory = null;
	private IDbFMBlackListDAO<IDbFMBlackMemory<?,?,?>> blackDAO = null;
	private int syncDB2MemIncPeriodMinute = 1;
	private int blackFileInitDate= 23;
	private int blackFileSyncPeriodHour = 24;
	private String blackName = "";
	/**
	 * Shared by syncDB2MemInc and syncAll so an incremental update cannot run while memory is
	 * being rebuilt from the file.
	 */
	private Object lock = new Object();

	@Override
	public void init() {
		// load the file into memory, then apply incremental changes from the table
		try {
			// Validation runs first so a bad file fails before memory is touched.
			dbBlackFile.validate();
			file2MemAll();
			// Runs after the full load so database changes land on top of the file's contents
			// rather than being overwritten by them.
			syncDB2MemInc();
		}
		catch (Exception e) {
			logger.error(e.getMessage());
			// Rethrown after logging so the caller still sees the failure; only unchecked
			// exceptions can reach this catch.
			throw e;
		}
	}

	public IDbFMBlackFile getDbBlackFile() {
		return dbBlackFile;
	}

	public void setDbBlackFile(IDbFMBlackFile dbBlackFile) {
		this.dbBlackFile = dbBlackFile;
	}

	public IDbFMBlackMemory<?, ?, ?> getDbBlackMemory() {
		return dbBlackMemory;
	}

	public void setDbBlackMemory(IDbFMBlackMemory<?, ?, ?> dbBlackMemory) {
		this.dbBlackMemory = dbBlackMemory;
	}

	public IDbFMBlackListDAO<IDbFMBlackMemory<?, ?, ?>> getBlackDAO() {
		return blackDAO;
	}

	public void setBlackDAO(IDbFMBlackListDAO<IDbFMBlackMemory<?, ?, ?>> blackDAO) {
		this.blackDAO = blackDAO;
	}

	public int getSyncDB2MemIncPeriodMinute() {
		return syncDB2MemIncPeriodMinute;
	}

	public void setSyncDB2MemIncPeriodMinute(int syncDB2MemIncPeriodMinute) {
		this.syncDB2MemIncPeriodMinute = syncDB2MemIncPeriodMinute;
	}

	public int getBlackFileSyncPeriodHour() {
		return blackFileSyncPeriodHour;
	}

	public void setBlackFileSyncPeriodHour(int blackFileSyncPeriodHour) {
		this.blackFileSyncPeriodHour = blackFileSyncPeriodHour;
	}

	public int getBlackFileInitDate() {
		return blackFileInitDate;
	}

	public void setBlackFileInitDate(int blackFileInitDate) {
		this.blackFileInitDate = blackFileInitDate;
	}

	public String getBlackName() {
		return blackName;
	}

	public void setBlackName(String blackName) {
		this.blackName = blackName;
	}
	
	public void syncDB2MemInc() {
		if (blackDAO == null) {
			logger.warn("没有注入黑名单数据库，不能进行黑名单数据库向内存增量同步");
			
			return ;
		}
		logger.info("开始{}黑名单数据库向内存增量同步，尝试获取独享锁", blackName);
		synchronized (lock) {
			logger.info("获取锁成功，开始正式进行增量同步");
			// The DAO returns nothing, so it must change the memory store it is given in place.
			blackDAO.syncDB2MemInc(dbBlackMemory);
		}
		logger.info("结束{}黑名单数据库向内存增量同步", blackName);
	}
	
	public void syncDB2FileAll() {
		if (blackDAO == null) {
			logger.warn("没有注入黑名单数据库，不能进行黑名单数据库向文件全量同步");
			
			return ;
		}
		logger.info("开始{}黑名单数据库向文件全量同步，文件名：{}", blackName, dbBlackFile.getBlackFilePath());
		blackDAO.syncDB2FileAll(dbBlackFile);
		logger.info("结束{}黑名单数据库向文件全量同步，文件名：{}", blackName, dbBlackFile.getBlackFilePath());
	}
	
	public void file2MemAll() {
		logger.info("开始{}黑名单文件向内存全量同步， 文件名：{}", blackName, dbBlackFile.getBlackFilePath());
		// The file returns the store to use, which may be a different instance from the one passed
		// in, so the field is reassigned.
		dbBlackMemory = dbBlackFile.file2MemAll(dbBlackMemory);
		logger.info("结束{}黑名单文件向内存全量同步，文件名：{}", blackName, dbBlackFile.getBlackFilePath());
	}
	
	public void syncAll() {
		logger.info("开始{}数据库->文件->内存全量同步，文件名：{}", blackName, dbBlackFile.getBlackFilePath());
		// 防止同步的时候存在竞争
		synchronized (lock) {
			// The database is written to the file before the file is loaded, so memory ends up
			// with the fresh full copy; with no DAO this step returns and the existing file is
			// reloaded.
			syncDB2FileAll();
			file2MemAll();
		}
		logger.info("结束{}数据库->文件->内存全量同步，文件名：{}", blackName, dbBlackFile.getBlackFilePath());
	}
}
