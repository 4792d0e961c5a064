/*
 * Implements the caller side of a database-file-memory blacklist for phone numbers and shows it in
 * use: PhoneDAO reads black_phone rows, PhoneFile reads the snapshot file, and PhoneMemory holds
 * phone-to-reason entries plus the last table id applied. Table, file and memory all track
 * progress by row id: rows with larger ids are replayed in order, and a deleted row removes its
 * phone. The static helpers open an H2 table, insert rows and wire the three parts into a list,
 * and main runs a sync, a deletion and a simulated restart.
 */
package com.galmetec.blacklist.example;

import com.galmetec.blacklist.BlackListException;
import com.galmetec.blacklist.dbfilememory.AbstractDbFMBlackList;
import com.galmetec.blacklist.dbfilememory.IDbFMBlackFile;
import com.galmetec.blacklist.dbfilememory.IDbFMBlackListDAO;
import com.galmetec.blacklist.dbfilememory.IDbFMBlackMemory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.*;
import java.util.*;

/** The library caller's part for phone numbers: table black_phone, its file and memory. */
public class PhoneBlackListExample extends AbstractDbFMBlackList<String> {

	@Override
	public boolean isBlack(String phone) {
		// Relies on the list's memory being a PhoneMemory; any other type makes this cast throw
		// ClassCastException.
		return ((PhoneMemory) getDbBlackMemory()).containsKey(phone);
	}

	public static class PhoneMemory implements IDbFMBlackMemory<Long, String, String> {
		private Map<String, String> phones = new HashMap<>();
		/**
		 * Id of the last table row applied; starting at 0 makes the first incremental sync read
		 * every row, since identity ids start at 1.
		 */
		private Long lastIndexInDB = 0L;

		public Long getLastIndexInDB() {
			return lastIndexInDB;
		}

		public void setLastIndexInDB(Long lastIndex) {
			this.lastIndexInDB = lastIndex;
		}

		public boolean containsKey(String key) {
			return phones.containsKey(key);
		}

		public void put(String key, String value) {
			phones.put(key, value);
		}

		public String get(String key) {
			return phones.get(key);
		}

		public List<String> getKeys() {
			// Returns a copy of the keys in HashMap order, not insertion order, so file lines
			// written from it may come out in any order.
			return new ArrayList<>(phones.keySet());
		}

		public void putAll(Map<String, String> addData) {
			phones.putAll(addData);
		}

		public boolean remove(String key) {
			return phones.remove(key) != null;
		}

		public void removeAll() {
			phones.clear();
		}

		/**
		 * Returns an empty memory with last id 0; the receiver's entries are not carried over.
		 */
		public IDbFMBlackMemory<Long, String, String> newMemory() {
			return new PhoneMemory();
		}

		public int size() {
			return phones.size();
		}
	}

	public static class PhoneFile implements IDbFMBlackFile {
		private String blackFilePath;

		public PhoneFile(String blackFilePath) {
			this.blackFilePath = blackFilePath;
		}

		/**
		 * Only checks readability; a missing file fails here too, because canRead is false for it.
		 */
		public void validate() {
			if (!getBlackFile().canRead()) {
				throw new BlackListException(BlackListException.FILE_ERR, "黑名单文件不可读：" + blackFilePath);
			}
		}

		public String getBlackFilePath() {
			return blackFilePath;
		}

		public File getBlackFile() {
			return new File(blackFilePath);
		}

		public IDbFMBlackMemory<?, ?, ?> file2MemAll(IDbFMBlackMemory<?, ?, ?> memory) {
			// Fills a new memory from newMemory instead of the one passed in and returns it, so
			// the caller must use the returned object.
			PhoneMemory memoryNew = (PhoneMemory) memory.newMemory();
			try {
				List<String> lines = Files.readAllLines(getBlackFile().toPath());
				// The first line is the last table id the file covers; an empty file makes get(0)
				// throw IndexOutOfBoundsException, which is not wrapped.
				memoryNew.setLastIndexInDB(Long.valueOf(lines.get(0)));
				for (String line : lines.subList(1, lines.size())) {
					// A limit of 2 splits at the first comma only, so a reason may contain commas;
					// a line with no comma has no fields[1] and throws.
					String[] fields = line.split(",", 2);
					memoryNew.put(fields[0], fields[1]);
				}
			}
			catch (IOException e) {
				throw new BlackListException(BlackListException.FILE_ERR, "读取黑名单文件失败：" + blackFilePath, e);
			}
			return memoryNew;
		}
	}

	public static class PhoneDAO implements IDbFMBlackListDAO<IDbFMBlackMemory<?, ?, ?>> {
		private Connection conn;

		public PhoneDAO(Connection conn) {
			this.conn = conn;
		}

		public void syncDB2MemInc(IDbFMBlackMemory<?, ?, ?> blackMemory) {
			PhoneMemory memory = (PhoneMemory) blackMemory;
			// Ordering by id makes later rows win: for a phone added and then deleted, the removal
			// is applied last.
			try (PreparedStatement ps = conn.prepareStatement("select id, phone, reason, deleted from black_phone where id > ? order by id")) {
				ps.setLong(1, memory.getLastIndexInDB());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					if (rs.getBoolean(4)) {
						memory.remove(rs.getString(2));
					}
					else {
						memory.put(rs.getString(2), rs.getString(3));
					}
					// Advanced for removals too, so each row is applied once; after rows 1 to 3
					// the memory holds 3 and the next call asks for id > 3.
					memory.setLastIndexInDB(rs.getLong(1));
				}
			}
			catch (SQLException e) {
				throw new BlackListException(BlackListException.SQL_ERR, "黑名单数据库读取失败", e);
			}
		}

		public void syncDB2FileAll(IDbFMBlackFile blackFile) {
			PhoneMemory memory = new PhoneMemory();
			syncDB2MemInc(memory);
			List<String> lines = new ArrayList<>();
			lines.add(String.valueOf(memory.getLastIndexInDB()));
			for (String phone : memory.getKeys()) {
				lines.add(phone + "," + memory.get(phone));
			}
			try {
				// Files.write replaces any existing content with the id line and one line per
				// phone.
				Files.write(blackFile.getBlackFile().toPath(), lines);
			}
			catch (IOException e) {
				throw new BlackListException(BlackListException.FILE_ERR, "写入黑名单文件失败：" + blackFile.getBlackFilePath(), e);
			}
		}
	}

	public static Connection openDB() throws SQLException {
		// An unnamed H2 memory URL gives each connection its own private database, so each call
		// starts with an empty table.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
		// The identity column numbers rows 1, 2, 3 in insertion order, which the id-based syncs
		// depend on.
		conn.createStatement().execute("create table black_phone (id identity, phone varchar, reason varchar, deleted boolean)");
		return conn;
	}

	public static void insert(Connection conn, String phone, boolean deleted) throws SQLException {
		// Every row gets the reason 'example'; deleted true records a removal as a new row instead
		// of deleting the old one.
		try (PreparedStatement ps = conn.prepareStatement("insert into black_phone (phone, reason, deleted) values (?, 'example', ?)")) {
			ps.setString(1, phone);
			ps.setBoolean(2, deleted);
			ps.executeUpdate();
		}
	}

	/**
	 * Wires a file, an empty memory and a DAO on the given connection; isBlack answers false for
	 * every phone until something fills the memory.
	 */
	public static PhoneBlackListExample newList(String filePath, Connection conn) {
		PhoneBlackListExample list = new PhoneBlackListExample();
		list.setBlackName("phone");
		list.setDbBlackFile(new PhoneFile(filePath));
		list.setDbBlackMemory(new PhoneMemory());
		list.setBlackDAO(new PhoneDAO(conn));
		return list;
	}

	public static void main(String[] args) throws SQLException {
		Connection conn = openDB();
		// args[0] is the file path and every further argument is a phone to add; the code below
		// reads args[1], so at least one phone is needed.
		for (int i = 1; i < args.length; i++) {
			insert(conn, args[i], false);
		}
		PhoneBlackListExample list = newList(args[0], conn);
		list.syncAll();
		// Marks the first phone deleted under a newer id, so the incremental sync removes it from
		// memory while the file still lists it.
		insert(conn, args[1], true);
		list.syncDB2MemInc();
		// as on a restart: a new list loads the file, then the table's changes since it
		PhoneBlackListExample restarted = newList(args[0], conn);
		restarted.init();
		// Rewrites the file from the full table, so it no longer lists the deleted phone.
		restarted.syncDB2FileAll();
		for (int i = 1; i < args.length; i++) {
			System.out.println(args[i] + " black: " + list.isBlack(args[i]) + ", after restart: " + restarted.isBlack(args[i]));
		}
	}
}
