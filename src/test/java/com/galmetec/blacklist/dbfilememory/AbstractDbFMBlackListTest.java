/*
 * Tests how the phone example list moves blacklist rows between an in-memory H2 table, a text file
 * and memory, with a fresh connection and a temporary-folder file for each test. Table rows carry
 * increasing ids and a deleted flag, and the file's first line holds the last id it covers.
 */
package com.galmetec.blacklist.dbfilememory;

import static com.galmetec.blacklist.example.PhoneBlackListExample.insert;
import static com.galmetec.blacklist.example.PhoneBlackListExample.newList;
import static org.junit.Assert.*;

import com.galmetec.blacklist.BlackListException;
import com.galmetec.blacklist.example.PhoneBlackListExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractDbFMBlackListTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Connection conn;
	private Path file;
	private PhoneBlackListExample list;

	@Before
	public void setUp() throws Exception {
		// Each call opens a new private in-memory database, so ids restart at 1 in every test.
		conn = PhoneBlackListExample.openDB();
		file = folder.getRoot().toPath().resolve("black.txt");
		list = newList(file.toString(), conn);
	}

	@Test
	public void syncAllThenSyncDB2MemInc() throws Exception {
		// Ids 1 to 3 add A, add B, then delete A; replaying them from 0 leaves only B with last id
		// 3, which is what the file must hold.
		insert(conn, "A", false);
		insert(conn, "B", false);
		insert(conn, "A", true);
		IDbFMBlackMemory<?, ?, ?> before = list.getDbBlackMemory();
		list.syncAll();
		assertEquals(Arrays.asList("3", "B,example"), Files.readAllLines(file));
		// syncAll is expected to swap in a new memory object rather than refill the old one.
		assertNotSame(before, list.getDbBlackMemory());
		assertTrue(list.isBlack("B"));
		assertFalse(list.isBlack("A"));
		// Id 4 is newer than the memory's last id 3, so the incremental sync reads only this row
		// and drops B.
		insert(conn, "B", true);
		list.syncDB2MemInc();
		assertFalse(list.isBlack("B"));
	}

	@Test
	public void initLoadsFileThenTableChangesSinceIt() throws Exception {
		// The file covers ids up to 1, so init should apply only rows 2 and 3: C is added and D,
		// present in the file, is removed, while row 1 (A) is skipped.
		Files.write(file, Arrays.asList("1", "F,file", "D,file"));
		insert(conn, "A", false);
		insert(conn, "C", false);
		insert(conn, "D", true);
		list.init();
		assertTrue(list.isBlack("F"));
		assertTrue(list.isBlack("C"));
		assertFalse(list.isBlack("D"));
		assertFalse(list.isBlack("A"));
	}

	@Test(expected = BlackListException.class)
	public void initOnMissingFileThrows() throws Exception {
		insert(conn, "A", false);
		list.init();
	}

	@Test
	public void noDAOTouchesNeitherMemoryNorFile() throws Exception {
		List<String> lines = Arrays.asList("1", "F,file");
		Files.write(file, lines);
		insert(conn, "A", false);
		// With no DAO, both syncs are expected to change nothing, while init still loads the file.
		list.setBlackDAO(null);
		list.syncDB2MemInc();
		list.syncDB2FileAll();
		assertFalse(list.isBlack("A"));
		assertEquals(lines, Files.readAllLines(file));
		list.init();
		assertTrue(list.isBlack("F"));
		assertFalse(list.isBlack("A"));
	}
}
