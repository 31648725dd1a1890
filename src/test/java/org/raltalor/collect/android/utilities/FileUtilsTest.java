package org.raltalor.collect.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.raltalor.collect.android.logic.GlobalConstants;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String appPath = GlobalConstants.APP_PATH;

	@After
	public void restorePaths() {
		GlobalConstants.APP_PATH = appPath;
		GlobalConstants.updatePaths();
	}

	/** The lookup clean-up keeps a file only when its listed path equals POPULATE_PATH + name. */
	@Test
	public void listsFullPathsUnderTheFlavoursFolders() throws Exception {
		GlobalConstants.APP_PATH = tmp.getRoot().getPath() + "/flavour/";
		GlobalConstants.updatePaths();
		String populate = GlobalConstants.POPULATE_PATH;
		assertTrue(populate.startsWith(GlobalConstants.APP_PATH) && populate.endsWith("/"));
		assertTrue(FileUtils.createFolder(populate));
		assertTrue(new File(populate + "Items.csv").createNewFile());
		assertTrue(FileUtils.createFolder(populate + "sub"));

		ArrayList<String> all = FileUtils.getFilesAsArrayList(populate);
		Collections.sort(all);
		assertEquals(Arrays.asList(populate + "Items.csv", populate + "sub"), all);
		ArrayList<String> noSlash = FileUtils.getFilesAsArrayList(populate.substring(0, populate.length() - 1));
		Collections.sort(noSlash);
		assertEquals(all, noSlash);
		assertEquals(Arrays.asList(populate + "sub"), FileUtils.getFoldersAsArrayList(populate));
		assertNull(FileUtils.getFilesAsArrayList(GlobalConstants.DISPATCH_PATH));
	}
}
