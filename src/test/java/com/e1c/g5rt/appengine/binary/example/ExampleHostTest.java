/*
 * Checks that one host shares a single service object across its two getters and binds one
 * serialization support, and that main prints each line of its scenario.
 */
package com.e1c.g5rt.appengine.binary.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleHostTest {

	@Test
	void buildsOneGraphPerHost(@TempDir Path folder) {
		ExampleHost host = new ExampleHost(folder);
		// Same instance, because the service provider is memoized and both fields are taken from
		// it.
		assertSame(host.getBinaryService(), host.getBinaryChecks());
		assertEquals(1, host.getSerializationSupports().size());
	}

	@Test
	void mainRunsItsScenario() throws Exception {
		// System.out is swapped for a buffer and put back in finally, so a failure in main does
		// not leave output redirected for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			ExampleHost.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		// "Hello, blobs" is 12 characters, all ASCII, so 12 UTF-8 bytes.
		assertTrue(text.contains(", 12 bytes, text/plain"), text);
		assertTrue(text.contains("read back: Hello, blobs"), text);
		assertTrue(text.contains("after garbage collection: gone"), text);
		assertTrue(text.contains("inspection: consistent"), text);
	}
}
