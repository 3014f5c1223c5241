/*
 * Each test gets a fresh temporary folder holding a war with web.xml, html/a.jsp and
 * portal.properties, a default profile pointing at it, and an empty patches folder. Tests build
 * patch zips with _patch, run the tool as a separate process with _run, then check its output,
 * _exitCode and the war's files. _exitCode holds only the last run's code, so it must be asserted
 * right after the _run it belongs to. _patches builds the common pair p1 and p2.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Patcher in a child JVM whose working folder is a temporary folder holding a small web
 * application, the profile and the patches folder.
 */
public class PatcherTest {

	/**
	 * default.properties is the profile used when no profile name is given, and war.path is the
	 * absolute temporary path.
	 */
	@Before
	public void setUp() throws Exception {
		_dir = _temporaryFolder.getRoot();
		_war = new File(_dir, "war");

		_write("war/WEB-INF/web.xml", "<web-app/>");
		_write("war/html/a.jsp", "original a");
		_write("war/WEB-INF/classes/portal.properties", "a=1");
		_write(
			"default.properties",
			"war.path=" + _war.getPath() + "\npatches.folder=patches\n");
		new File(_dir, "patches").mkdirs();
	}

	@Test
	public void testAutoDiscovery() throws Exception {
		// Folder a/other has web.xml but no html, so it must be skipped even though it sorts
		// first.
		_write("bundle/a/other/WEB-INF/web.xml", "<web-app/>");
		_write("bundle/b/ROOT/WEB-INF/web.xml", "<web-app/>");
		new File(_dir, "bundle/b/ROOT/html").mkdirs();
		// Deleting the default profile shows that auto-discovery runs unconfigured.
		new File(_dir, "default.properties").delete();

		// Without a profile name the default profile is written; with "myprofile" first,
		// myprofile.properties is written instead.
		_run("auto-discovery", "bundle");
		_run("myprofile", "auto-discovery", "bundle");

		// The expected path is canonical because AutoDiscoveryAction canonicalises its folder
		// argument.
		String warPath = new File(_dir, "bundle/b/ROOT").getCanonicalPath();

		assertTrue(_read("default.properties").contains("war.path=" + warPath));
		assertTrue(_read("myprofile.properties").contains(warPath));
		// info reads the default profile that auto-discovery has just written.
		assertTrue(_run("info").contains("War path: " + warPath));
		assertEquals(0, _exitCode);
	}

	@Test
	public void testAutoDiscoveryNotFound() throws Exception {
		_write("bundle/a/other/WEB-INF/web.xml", "<web-app/>");
		new File(_dir, "default.properties").delete();

		// Nothing matches here, so the run must fail with 1, name the searched folder and write no
		// profile.
		String output = _run("auto-discovery", "bundle");

		assertEquals(1, _exitCode);
		assertTrue(output.contains(new File(_dir, "bundle").getCanonicalPath()));
		assertFalse(new File(_dir, "default.properties").exists());
	}

	@Test
	public void testHookedFile() throws Exception {
		// The a.portal.jsp copy marks a.jsp as replaced by a hook: install must warn, patch the
		// .portal copy and leave a.jsp alone.
		_write("war/html/a.portal.jsp", "original a");
		_write("war/html/a.jsp", "hooked a");
		_patches();

		assertTrue(_run("install").contains("WARNING: the file html/a.jsp"));
		assertEquals("patched a", _read("war/html/a.portal.jsp"));
		assertEquals("hooked a", _read("war/html/a.jsp"));

		// Revert restores the .portal copy and again leaves the hooked file alone.
		_run("revert");

		assertEquals("original a", _read("war/html/a.portal.jsp"));
		assertEquals("hooked a", _read("war/html/a.jsp"));
	}

	@Test
	public void testInfo() throws Exception {
		// No other patch fixes ISSUE-1, so p2 has an unmet requirement, and bad.zip has no
		// manifest.
		_patch("p2", "id=2\ncomponent=portal\nversion=2\nrequirements=fix for ISSUE-1");
		_zip("bad", "x.txt", "x");

		String output = _run("info");

		assertTrue(output.contains("There are no installed patches."));
		// An empty fixed-issues list is printed as "fixes []".
		assertTrue(output.contains("p2: portal version 2, fixes [], not installed"));
		assertTrue(output.contains("unmet requirement: needs a patch which fixes ISSUE-1"));
		assertTrue(output.contains("bad: not a valid patch"));

		// bad.zip is removed first, because install refuses any folder holding an archive without
		// a manifest.
		new File(_dir, "patches/bad.zip").delete();
		_patches();
		_run("install");
		output = _run("info");

		assertTrue(output.contains("Installed patches: p1 p2"));
		// With p1 fixing ISSUE-1, p2's requirement is met and no unmet lines remain.
		assertTrue(output.contains("p1: portal version 1, fixes [ISSUE-1, ISSUE-2], installed"));
		assertFalse(output.contains("unmet"));
	}

	@Test
	public void testInstall() throws Exception {
		_patches();

		// p1 replaces a.jsp, p2 adds new.jsp, and both append to portal.properties.
		assertTrue(_run("install").contains("Installed: p1 p2"));
		assertEquals("patched a", _read("war/html/a.jsp"));
		assertEquals("new file", _read("war/html/new.jsp"));

		String properties = _read("war/WEB-INF/classes/portal.properties");

		// The original line stays first, and both patches' lines are added after it.
		assertTrue(properties.startsWith("a=1"));
		assertTrue(properties.contains("b=2") && properties.contains("c=3"));
		// Splitting on the marker and subtracting one counts its occurrences: text with one marker
		// splits into two parts, giving 1.
		assertEquals(1, properties.split("Property changes applied").length - 1);
		// The installed list is stored as space-separated names in the folder's order.
		assertEquals("p1 p2", _read("war/patching-installed-patches.txt"));

		try (ZipFile zipFile = new ZipFile(
				new File(_war, "WEB-INF/patching-backup.zip"))) {

			// The backup holds the replaced a.jsp and the new_files.list record.
			assertTrue(zipFile.getEntry("html/a.jsp") != null);
			assertTrue(zipFile.getEntry("new_files.list") != null);
		}

		// A second install with the same folder must be a no-op and must not append the properties
		// again.
		assertTrue(_run("install").contains("Nothing has been changed."));
		assertEquals(properties, _read("war/WEB-INF/classes/portal.properties"));
	}

	@Test
	public void testInstallRefused() throws Exception {
		// An archive without a manifest is refused with exit code 1 before requirements are looked
		// at.
		_zip("bad", "x.txt", "x");

		assertTrue(_run("install").contains("bad is not a valid patch"));
		assertEquals(1, _exitCode);

		// bad.zip has to go, or the manifest check would end the run before p2's requirements are
		// checked.
		new File(_dir, "patches/bad.zip").delete();
		_patch(
			"p2", "id=2\ncomponent=portal\nversion=2\nrequirements=fix for ISSUE-1");

		String output = _run("install");

		assertEquals(1, _exitCode);
		assertTrue(output.contains("p2: needs a patch which fixes ISSUE-1"));
		assertTrue(output.contains("Please download the necessary patch(es)."));
		// A refused install must leave no installed list, no backup and the original a.jsp.
		assertFalse(new File(_war, "patching-installed-patches.txt").exists());
		assertFalse(new File(_war, "WEB-INF/patching-backup.zip").exists());
		assertEquals("original a", _read("war/html/a.jsp"));
	}

	@Test
	public void testProfiles() throws Exception {
		// Copying the profile to p.properties lets "p" as the first argument select it.
		Files.copy(
			new File(_dir, "default.properties").toPath(),
			new File(_dir, "p.properties").toPath());

		assertTrue(_run("p", "usage").contains("server-status"));
		assertEquals(0, _exitCode);
		// A known profile followed by an unknown command reports the unknown action with exit code
		// 1.
		assertTrue(_run("p", "foo").contains("Unknown action: 'foo'"));
		assertEquals(1, _exitCode);
		// q has no profile file, so the run reports that it is not configured and exits with 1.
		assertTrue(_run("q", "info").contains("has not been configured"));
		assertEquals(1, _exitCode);
	}

	@Test
	public void testRequirementForms() throws Exception {
		// Patch a is portal version 2 and fixes ISSUE-1; b lists one requirement of each form to
		// check against it.
		_patch("a", "id=a\ncomponent=portal\nversion=2\nfixed-issues=ISSUE-1");
		_patch(
			"b",
			"id=b\ncomponent=portal\nversion=9\nrequirements=portal>1, " +
				"portal>2, portal>=2, portal>=3, portal<2, portal<=1, " +
					"portal<3, portal<=2, portal-3, portal=2, !portal-2, " +
						"!portal-7, fix for ISSUE-1, fix for ISSUE-9");

		List<String> unmet = new ArrayList<String>();

		for (String line : _run("info").split("\n")) {
			if (line.contains("unmet requirement: ")) {
				// Trimming drops the four-space indent, and 19 is the length of "unmet
				// requirement: " (5 + 1 + 12 + 1), so only the message remains.
				unmet.add(line.trim().substring(19));
			}
		}

		// Against a, the forms >1, >=2, <3, <=2, =2, !portal-7 and fix for ISSUE-1 are expected to
		// be met, and the seven others are expected to be reported in this order.
		assertEquals(
			Arrays.asList(
				"needs newer than version 2 from component portal",
				"needs at least version 3 from component portal",
				"cannot be installed with portal patches version 2 or newer",
				"cannot be installed with portal patches newer than version 1",
				"requires portal-3",
				"cannot be installed together with portal-2",
				"needs a patch which fixes ISSUE-9"),
			unmet);
	}

	@Test
	public void testRevert() throws Exception {
		// The file is read before install so the revert can be checked against the original text.
		String properties = _read("war/WEB-INF/classes/portal.properties");

		_patches();
		_run("install");

		assertTrue(_run("revert").contains("Reverted: p1 p2"));
		assertEquals("original a", _read("war/html/a.jsp"));
		assertEquals(properties, _read("war/WEB-INF/classes/portal.properties"));
		assertFalse(new File(_war, "html/new.jsp").exists());
		assertFalse(new File(_war, "WEB-INF/patching-backup.zip").exists());
		// After revert the installed list file still exists but is empty.
		assertEquals("", _read("war/patching-installed-patches.txt"));
		assertTrue(
			_run("server-status").contains("There are no installed patches."));
		// A second revert is a no-op that still exits with 0.
		assertTrue(
			_run("revert").contains("There are no installed patches to revert."));
		assertEquals(0, _exitCode);
	}

	@Test
	public void testServerStatus() throws Exception {
		_patches();
		_run("install");

		String output = _run("server-status");

		assertTrue(output.contains("Installed patches: p1 p2"));
		assertTrue(output.contains("are the same as the patches folder's"));

		// Adding p3 makes the folder's list "p1 p2 p3", which differs from the installed "p1 p2".
		_patch("p3", "id=3\ncomponent=portal\nversion=3");

		assertTrue(_run("server-status").contains("Please run install."));
	}

	@Test
	public void testUsage() throws Exception {
		// Running with no arguments, or with an unknown first argument, prints usage and exits
		// with 1.
		assertTrue(_run().contains("server-status"));
		assertEquals(1, _exitCode);
		assertTrue(_run("foo").contains("server-status"));
		assertEquals(1, _exitCode);
	}

	@Test
	public void testVersion() throws Exception {
		// version needs no profile, so it still works after the default profile is deleted.
		new File(_dir, "default.properties").delete();

		assertTrue(_run("version").contains(PatcherConstants.VERSION));
		assertEquals(0, _exitCode);
	}

	/**
	 * p1 replaces html/a.jsp, p2 needs p1 and adds html/new.jsp; both append portal.properties.
	 */
	private void _patches() throws Exception {
		// Files to install sit under "war/" in the archive, while portal.properties sits at the
		// root under its own path; the manifest's files entry lists both paths without the "war/"
		// prefix.
		_patch(
			"p1",
			"id=1\ncomponent=portal\nversion=1\nfixed-issues=ISSUE-1, ISSUE-2\n" +
				"files=html/a.jsp, WEB-INF/classes/portal.properties",
			"war/html/a.jsp", "patched a",
			"WEB-INF/classes/portal.properties", "b=2");
		// p2 needs a fix for ISSUE-1 and portal version 1 or newer, both of which p1 supplies.
		_patch(
			"p2",
			"id=2\ncomponent=portal\nversion=2\nrequirements=fix for ISSUE-1, " +
				"portal>=1\nfiles=html/new.jsp, WEB-INF/classes/portal.properties",
			"war/html/new.jsp", "new file",
			"WEB-INF/classes/portal.properties", "c=3");
	}

	private void _patch(String name, String manifest, String... entries)
		throws Exception {

		List<String> all = new ArrayList<String>(Arrays.asList(entries));

		// The manifest is added as the last path and content pair.
		all.add("manifest.properties");
		all.add(manifest);
		_zip(name, all.toArray(new String[0]));
	}

	private String _read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(_dir, path).toPath()));
	}

	/**
	 * Starts a child JVM with this test's classpath and Patcher as its main class, with the
	 * temporary folder as its working folder, so the relative profile and patches paths resolve
	 * there.
	 */
	private String _run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(
			Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"),
				Patcher.class.getName()));

		command.addAll(Arrays.asList(args));

		// stderr is merged into stdout so errors appear in the returned text.
		Process process = new ProcessBuilder(command).directory(
			_dir).redirectErrorStream(true).start();

		// All output is read before waitFor, so the child never blocks on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());

		_exitCode = process.waitFor();

		return output;
	}

	private void _write(String path, String content) throws Exception {
		File file = new File(_dir, path);

		// Parent folders are created, so a nested path can be written in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
	}

	/**
	 * Entries are given as path, content, path, content.
	 */
	private void _zip(String name, String... entries) throws Exception {
		// Entries must come in pairs, or entries[i + 1] runs past the end; the zip is written into
		// the patches folder that setUp created.
		try (ZipOutputStream zos = new ZipOutputStream(
				new FileOutputStream(new File(_dir, "patches/" + name + ".zip")))) {

			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes());
			}
		}
	}

	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so tests share no files.
	 */
	@Rule
	public TemporaryFolder _temporaryFolder = new TemporaryFolder();

	private File _dir;
	/**
	 * This is set by the most recent _run.
	 */
	private int _exitCode;
	private File _war;

}
