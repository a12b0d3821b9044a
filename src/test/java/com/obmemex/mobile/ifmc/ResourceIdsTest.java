/*
 * Walks src/main/res and collects a type and name for every resource: file names for non-values
 * folders, and the name attributes matched by VALUE inside values files. For each one it reads the
 * matching static field of the app's R class and checks that the Resources of the running app
 * resolve that id back to the same entry and type names.
 */
package com.obmemex.mobile.ifmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import replacement.Host;

/** Every resource under src/main/res must sit at the id the given R.java gives it. */
@RunWith(Host.class)
public class ResourceIdsTest {
	/**
	 * Group 1 is the tag and group 2 the name; an item matches only when type="id" directly
	 * precedes its name attribute.
	 */
	private static final Pattern VALUE = Pattern.compile(
			"<(string|color|string-array|array|style|dimen|item type=\"id\")\\s+name=\"([^\"]+)\"");

	@Test
	public void everyResourceSitsAtItsRId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		List<String[]> defined = new ArrayList<String[]>();
		for (File dir : new File("src/main/res").listFiles()) {
			// Qualifiers are dropped: "drawable-hdpi" gives "drawable" and "values-zh" gives
			// "values".
			String type = dir.getName().split("-")[0];
			for (File f : dir.listFiles()) {
				if (!type.equals("values")) {
					// Everything from the first dot is removed, so "icon_vm.png" gives "icon_vm"
					// and "frame.9.png" gives "frame".
					defined.add(new String[] { type, f.getName().replaceAll("\\..*$", "") });
					continue;
				}
				Matcher m = VALUE.matcher(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
				while (m.find()) {
					// String arrays sit in R.array and id items in R.id, so the tag is renamed to
					// the R inner class it belongs to.
					String t = m.group(1).replace("string-array", "array").replace("item type=\"id\"", "id");
					defined.add(new String[] { t, m.group(2) });
				}
			}
		}
		// Fails if the walk found nothing, so an empty check can't pass.
		assertTrue(defined.size() > 0);
		for (String[] r : defined) {
			// Dots in names become underscores in R fields, e.g. a style "Theme.App" is the field
			// Theme_App.
			String field = r[1].replace('.', '_');
			// getInt(null) reads the static field; a missing field throws NoSuchFieldException and
			// fails the test.
			int id = Class.forName("com.obmemex.mobile.ifmc.R$" + r[0]).getField(field).getInt(null);
			assertEquals(r[0] + "/" + r[1], r[1], res.getResourceEntryName(id));
			assertEquals(r[0] + "/" + r[1], r[0], res.getResourceTypeName(id));
		}
	}
}
