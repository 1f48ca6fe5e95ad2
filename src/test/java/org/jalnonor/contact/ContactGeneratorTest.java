/*
 * Runs the ContactGenerator singleton's lookups against a local HTTP server process that is
 * started once before all tests and stopped after them. Each test checks substrings of the
 * returned text and does not parse it.
 */
package org.jalnonor.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs through getInstance, as main runs them, against the contact directory stand-in in stubs/.
 * Whichever runs first goes through the 403, the login and the one retry.
 */
public class ContactGeneratorTest {
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server runs on the same JDK as the tests. Its stdout is piped so the next line can
		// read it, and its stderr goes to the test console.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ContactServer.java").redirectError(Redirect.INHERIT).start();
		// The stand-in prints one line once it listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() {
		// Without this the server process could keep running, and keep its port, after the tests
		// finish.
		server.destroy();
	}

	@Test
	public void getUserReturnsTheContactOfThatNickname() {
		String user = ContactGenerator.getInstance().getUser("sample.user");
		assertTrue(user.contains("sample.user@bsdn.org"));
		// The nickname must select one contact only, so another user's address must not appear.
		assertFalse(user.contains("jane.doe"));
	}

	@Test
	public void getAllReturnsEveryContactReadAsUtf8() {
		String all = ContactGenerator.getInstance().getAll();
		assertTrue(all.contains("sample.user@bsdn.org"));
		// This name matches only if the body was decoded as UTF-8.
		assertTrue(all.contains("王小明"));
		assertTrue(all.contains("jane.doe@bsdn.org"));
	}

	@Test
	public void getGroupReturnsItsMembers() {
		String group = ContactGenerator.getInstance()
				.getGroup("cn=auction-administrators,ou=applications,ou=groups,dc=bsdn,dc=org");
		assertTrue(group.contains("sample.user@bsdn.org"));
		assertTrue(group.contains("xiaoming.wang@bsdn.org"));
		assertFalse(group.contains("jane.doe"));
	}

	@Test
	public void errorStatusEndsInRuntimeExceptionCarryingTheCode() {
		try {
			ContactGenerator.getInstance().getUser("nobody");
			fail("no exception for 404");
		} catch (RuntimeException e) {
			// The RuntimeException's cause must carry the HTTP status as its message. If there is
			// no cause, this line throws NullPointerException and the test errors.
			assertEquals("404", e.getCause().getMessage());
		}
	}
}
