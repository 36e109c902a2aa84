/*
 * Drives LocalCacheDB directly. A row is keyed by a uuid together with an integer type, and
 * TYPE_LINES_POINTS rows are also mirrored in memory. The instance comes from a field initializer,
 * after the test application exists, and AppCase drops the singleton after each test.
 */
package com.beltara.jhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.beltara.jhb.db.LocalCacheDB;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalCacheDBTest extends AppCase {

	private final Context app = RuntimeEnvironment.getApplication();
	private final LocalCacheDB db = LocalCacheDB.getInstance(app);

	@Test
	public void putHasGetRemoveByUuidAndType() throws Exception {
		assertFalse(db.hasCache(0));
		assertNull(db.getContent(0));
		db.putCache("a", "1", 0);
		Thread.sleep(5);
		db.putCache("b", "2", 0);
		db.putCache("c", "3", 5);
		assertTrue(db.hasCache("a", 0));
		// The same uuid under another type is a separate key.
		assertFalse(db.hasCache("a", 5));
		assertTrue(db.hasCache(5));
		db.putCache("a", "1b", 0);
		assertEquals("1b", db.getContent("a", 0));
		// Putting "a" again replaces its row in place, and it is still listed before "b".
		assertEquals(List.of("1b", "2"), db.getContent(0));
		db.removeCache("a", 0);
		assertFalse(db.hasCache("a", 0));
		assertNull(db.getContent("a", 0));
		assertEquals(List.of("3"), db.getContent(5));
		assertTrue(db.vacuumDB());
	}

	@Test
	public void linesAreAlsoKeptInMemory() {
		db.putCache("r", "x", LocalCacheDB.TYPE_LINES_POINTS);
		db.putCache("o", "y", 5);
		assertEquals("x", db.getContactString("r"));
		assertNull(db.getContactString("o"));
		db.removeContactCache("r");
		assertNull(db.getContactString("r"));
		// On a memory miss, getContact reads the database and refills memory, as the next line
		// checks.
		assertEquals("x", db.getContact(app, "r"));
		assertEquals("x", db.getContactString("r"));
		db.removeCache("r", LocalCacheDB.TYPE_LINES_POINTS);
		assertNull(db.getContactString("r"));
		assertNull(db.getContact(app, "r"));
	}
}
