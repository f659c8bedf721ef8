/*
 * Checks FlygunUtil helpers against values the test works out itself: date strings taken from the
 * current clock, hex checksums of fixed inputs, writing and reading line files, and saving an
 * error page under errSave in the working directory. Date expectations are built with
 * SimpleDateFormat and Calendar at run time. The error-page check tells its own file apart by the
 * millisecond stamp in the name.
 */
package com.tortara.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class FlygunUtilTest {

	@Test
	public void dateStrings() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -30);
		// Expected: the date 30 days back from now, found with Calendar and formatted as
		// yyyy-MM-dd.
		assertEquals(day.format(cal.getTime()), FlygunUtil.getDateStringWithDayInterval(-30));
		assertEquals(day.format(new java.util.Date()), FlygunUtil.getToday0TimeStr());
		// Expected: the current year and month followed by "-01".
		assertEquals(new SimpleDateFormat("yyyy-MM").format(new java.util.Date()) + "-01",
				FlygunUtil.getThisMothFirstDayTimeStr());

		// 0 stands for now, not for the epoch
		long lNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FlygunUtil.getTimeString(0)).getTime();
		// The parsed time must lie within 5 seconds of the current time.
		assertTrue(Math.abs(System.currentTimeMillis() - lNow) < 5000);
	}

	@Test
	public void checksums() {
		// Both return lowercase hex text, 8 digits for the CRC32 and 32 for the MD5.
		assertEquals("3610a686", FlygunUtil.getCRC32("hello"));
		assertEquals("5d41402abc4b2a76b9719d911017c592", FlygunUtil.getMd5("hello"));
		assertEquals("0b1cdc9fe1f929e469c5a54ffe0b2ed5", FlygunUtil.getMd5("s0"));
	}

	@Test
	public void linesAreWrittenAndReadBackTrimmedWithoutBlanks() throws Exception {
		File file = File.createTempFile("lines", ".txt");
		try {
			FlygunUtil.writeTextFileWithLines(file.getPath(), new ArrayList<String>(Arrays.asList(" a ", "", "b")));
			// The writer keeps lines exactly as given, with their spaces and the blank line.
			assertEquals(Arrays.asList(" a ", "", "b"), Files.readAllLines(file.toPath()));
			// The reader trims each line and drops lines left empty.
			assertEquals(Arrays.asList("a", "b"), FlygunUtil.readTextFileInLines(file.getPath()));

			FlygunUtil.writeTextFileWithLines(file.getPath(), new ArrayList<String>(Arrays.asList("  ")));
			// A file of only blanks reads back as null, not as an empty list.
			assertNull(FlygunUtil.readTextFileInLines(file.getPath()));

			// a file that cannot be created is only reported
			FlygunUtil.writeTextFileWithLines(new File(file, "sub").getPath(), new ArrayList<String>(Arrays.asList("a")));
		} finally {
			file.delete();
		}
		// A file that no longer exists also reads back as null.
		assertNull(FlygunUtil.readTextFileInLines(file.getPath()));
	}

	@Test
	public void errorPageIsSavedUnderErrSaveWithItsUrl() throws Exception {
		File dir = new File(System.getProperty("user.dir"), "errSave");
		long lBefore = System.currentTimeMillis();
		FlygunUtil.SaveErrPage("testpage", "http://localhost/x", "<html>body</html>");
		// A saved name is the prefix, a dot, a millisecond number and ".htm". Keeping only numbers
		// at or after lBefore ignores files saved by earlier runs.
		File[] saved = dir.listFiles((d, sName) -> sName.startsWith("testpage.") && sName.endsWith(".htm")
				&& Long.parseLong(sName.split("\\.")[1]) >= lBefore);
		try {
			assertEquals(1, saved.length);
			// The URL is wrapped in an HTML comment with two spaces on each side, and the page
			// body follows it directly.
			assertEquals("<!--  http://localhost/x  --><html>body</html>",
					new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
		} finally {
			// The files are removed even when an assert fails.
			for (File f : saved) {
				f.delete();
			}
		}
	}
}
