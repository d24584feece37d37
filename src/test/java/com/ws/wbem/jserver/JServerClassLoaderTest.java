/*
 * Builds JServerClassLoader instances from a base directory and class path entries that use a {0}
 * placeholder, and checks how entries are expanded or rejected and how loaded classes are defined.
 * It also builds jars and keystores at run time with the JDK's keytool and jarsigner, so the
 * signature check runs against real signatures.
 */
package com.ws.wbem.jserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ws.utilities.NetworkUtils;
import com.ws.wbem.jserver.embed.EndPoint;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AllPermission;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JServerClassLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String classesDir() throws Exception {
		// The location EndPoint was loaded from, which is the directory of compiled main classes
		// these tests copy from and point at.
		return new File(EndPoint.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	public void loadsFromBaseDirectoryRelativePathWithAllPermission() throws Exception {
		// Taking the parent makes "{0}/classes/" point back at the classes directory: for
		// /x/target/classes the base is /x/target.
		String target = new File(classesDir()).getParent();
		JServerClassLoader loader = new JServerClassLoader(target, "file:{0}/classes/", null);
		Class<?> c = loader.loadClass(EndPoint.class.getName());
		// The class must be defined by this loader itself, not by one it delegates to.
		assertSame(loader, c.getClassLoader());
		assertTrue(c.getProtectionDomain().getPermissions().implies(new AllPermission()));
	}

	@Test
	public void classPathRules() throws Exception {
		JServerClassLoader loader = new JServerClassLoader("/opt/js",
				new String[] { "file:{0}/lib/a.jar", null, "" }, null);
		// The null and empty entries are dropped and {0} becomes /opt/js, leaving one URL.
		assertArrayEquals(new URL[] { new URL("file:/opt/js/lib/a.jar") }, loader.getURLs());
		// An unknown URL scheme is expected to be refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> loader.addToClassPath("nosuch:{0}/a.jar"));
	}

	@Test
	public void onlyClassesSignedByAKeystoreCertificatePass() throws Exception {
		// Two one-class jars and two keystores, each with its own key pair; only signed.jar is
		// signed, with the key of alias a.
		Path dir = tmp.getRoot().toPath();
		jar(dir.resolve("signed.jar"), NetworkUtils.class);
		jar(dir.resolve("unsigned.jar"), EndPoint.class);
		for (String alias : new String[] { "a", "b" })
			tool("keytool", "-genkeypair", "-keystore", alias + ".jks", "-storetype", "JKS",
					"-storepass", "secret", "-keypass", "secret", "-alias", alias,
					"-dname", "CN=" + alias, "-keyalg", "RSA");
		tool("jarsigner", "-keystore", "a.jks", "-storepass", "secret", "signed.jar", "a");

		JServerClassLoader loader = new JServerClassLoader(dir.toString(),
				new String[] { "file:{0}/signed.jar", "file:{0}/unsigned.jar" }, null);
		try {
			loader.setKeystoreInfo(null, null);
			// With no keystore set, any name passes, even one no jar holds.
			assertTrue(loader.verifyClassAuthorized("no.such.Cls"));

			// With keystore a, only the class signed by a passes; unsigned and missing classes
			// fail.
			loader.setKeystoreInfo(dir.resolve("a.jks").toString(), "secret");
			assertTrue(loader.verifyClassAuthorized(NetworkUtils.class.getName()));
			assertFalse(loader.verifyClassAuthorized(EndPoint.class.getName()));
			assertFalse(loader.verifyClassAuthorized("no.such.Cls"));

			loader.setKeystoreInfo(dir.resolve("b.jks").toString(), "secret");
			// Keystore b holds a different certificate, so the class signed with key a fails.
			assertFalse(loader.verifyClassAuthorized(NetworkUtils.class.getName()));
		} finally {
			// Always cleared, whether or not the assertions pass.
			loader.setKeystoreInfo(null, null);
		}
	}

	private static void jar(Path jar, Class<?> c) throws Exception {
		// For example, com.ws.utilities.NetworkUtils becomes com/ws/utilities/NetworkUtils.class.
		String name = c.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry(name));
			out.write(Files.readAllBytes(new File(classesDir(), name).toPath()));
		}
	}

	private void tool(String... cmd) throws Exception {
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + cmd[0];
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// All output is read before waiting, so a full pipe cannot stall the tool, and it becomes
		// the failure message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}
}
