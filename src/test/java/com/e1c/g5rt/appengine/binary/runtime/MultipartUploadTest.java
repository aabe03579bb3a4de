/*
 * Exercises multipart uploads through the host's binary provider. createBlob with its sixth
 * argument true starts an upload whose initial stream is part 0. uploadPart adds numbered parts,
 * completeMultipartUpload joins them into one signed content in the default storage, and
 * abortMultipartUpload discards the upload. Each test builds a fresh ExampleHost in a temporary
 * folder. The assertions follow the upload through its database row, its parts array and its
 * folder in temporary storage, which uploadFolder locates by name.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import static com.e1c.g5rt.appengine.binary.runtime.StoreContentTest.bytes;
import static com.e1c.g5rt.appengine.binary.runtime.StoreContentTest.read;
import static com.e1c.g5rt.appengine.binary.runtime.StoreContentTest.sha256;
import static com.e1c.g5rt.appengine.binary.runtime.StoreContentTest.stream;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.binary.example.ExampleHost;
import com.e1c.g5rt.appengine.binary.runtime.internal.ImmutableBlob;
import com.e1c.g5rt.appengine.binary.runtime.internal.UploadPart;
import com.e1c.g5rt.appengine.core.binary.BinaryObjectUploadException;
import com.e1c.g5rt.appengine.core.binary.BinaryProvider;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.bytes.ByteString;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: multipart uploads through the bound binary engine. */
class MultipartUploadTest {
	@TempDir
	Path folder;
	ExampleHost host;
	BinaryProvider engine;

	@BeforeEach
	void setUp() {
		host = new ExampleHost(folder);
		engine = host.getBinaryProvider();
	}

	@Test
	void partsAreJoinedInOrderIntoOneSignedContent() {
		// The declared length 5 matches "Hello". Until completion the row reports length 0, stays
		// in transient storage and has its own upload folder.
		IBlob upload = engine.createBlob(5, "text/plain", false, null, stream("Hello"), true, null);
		assertEquals(0, upload.contentLength());
		assertTrue(uploadFolder(upload.id()).isDirectory());
		assertTrue(find(upload.id()).isTransientStorage());

		// Parts arrive out of order and part 1 arrives twice. The later ", big" replaces ", my",
		// so the part numbers read 0, 2, 1 in arrival order.
		engine.uploadPart(upload.id(), 2, 6, stream(" world"));
		engine.uploadPart(upload.id(), 1, 4, stream(", my"));
		engine.uploadPart(upload.id(), 1, 5, stream(", big"));
		assertEquals(List.of(0L, 2L, 1L),
				Arrays.stream(find(upload.id()).getParts()).map(UploadPart::getPartNumber).toList());
		// Parts are joined by number: "Hello" + ", big" + " world" gives 16 bytes. The signature
		// covers the joined bytes, and the parts and the upload folder are gone afterwards.
		engine.completeMultipartUpload(upload.id());

		ImmutableBlob blob = find(upload.id());
		byte[] joined = bytes("Hello, big world");
		assertEquals(joined.length, blob.contentLength());
		assertEquals(ByteString.wrap(sha256(joined)), blob.signature());
		assertEquals(host.getStorageProvider().getDefaultStorage().getId(), blob.storageId());
		assertArrayEquals(joined, read(blob));
		assertNull(blob.getParts());
		assertFalse(uploadFolder(upload.id()).exists());

		// Completing an already completed upload again leaves its content id unchanged.
		engine.completeMultipartUpload(upload.id());
		assertEquals(blob.contentId(), find(upload.id()).contentId());
	}

	@Test
	void identicalContentAlreadyStoredIsReused() {
		IBlob stored = host.getObjectStore().createFromText("abcdef", false).getBlob();
		// "abc" + "def" equals content already stored, so completion points the blob at that
		// content, and the storage folder still holds one file. The null type becomes
		// application/octet-stream.
		IBlob upload = engine.createBlob(3, null, false, null, stream("abc"), true, null);
		engine.uploadPart(upload.id(), 1, 3, stream("def"));
		engine.completeMultipartUpload(upload.id());

		assertEquals(stored.contentId(), find(upload.id()).contentId());
		assertEquals("application/octet-stream", find(upload.id()).contentType());
		assertEquals(1, host.getStorageProvider().getDefaultStorage().getFolder().toFile().list().length);
	}

	@Test
	void aGapInThePartNumbersIsRefusedAndTheUploadKept() {
		IBlob upload = engine.createBlob(1, "text/plain", false, null, stream("a"), true, null);
		engine.uploadPart(upload.id(), 2, 1, stream("c"));

		// Part 1 is missing between parts 0 and 2, so completion throws, and the row stays
		// transient with both part files kept. Uploading part 1 later lets the same upload
		// complete as "abc".
		assertThrows(IllegalStateException.class, () -> engine.completeMultipartUpload(upload.id()));
		assertTrue(find(upload.id()).isTransientStorage());
		assertEquals(2, uploadFolder(upload.id()).list().length);

		engine.uploadPart(upload.id(), 1, 1, stream("b"));
		engine.completeMultipartUpload(upload.id());
		assertArrayEquals(bytes("abc"), read(find(upload.id())));
	}

	@Test
	void abortRemovesTheRowAndTheUploadFolder() {
		IBlob upload = engine.createBlob(1, "text/plain", false, null, stream("a"), true, null);
		engine.abortMultipartUpload(upload.id());

		// After abort, neither the row nor the temporary folder remains.
		assertNull(host.getBinaryService().findBlob(upload.id()));
		assertFalse(uploadFolder(upload.id()).exists());
	}

	@Test
	void partsOfAnUnknownOrCompletedUploadAreRefused() {
		// An id that never started an upload is refused.
		assertThrows(BinaryObjectUploadException.class,
				() -> engine.uploadPart(BlobId.createNew(), 1, 1, stream("a")));

		IBlob upload = engine.createBlob(1, "text/plain", false, null, stream("a"), true, null);
		engine.completeMultipartUpload(upload.id());
		// Once an upload is completed, further parts are refused and the stored content stays "a".
		assertThrows(BinaryObjectUploadException.class, () -> engine.uploadPart(upload.id(), 1, 1, stream("b")));
		assertArrayEquals(bytes("a"), read(find(upload.id())));
	}

	@Test
	void aShortFirstPartStartsNoUpload() {
		// The first stream holds 3 bytes against a declared 5, so creation fails and leaves no row
		// and no temporary file.
		assertThrows(BinaryObjectUploadException.class,
				() -> engine.createBlob(5, "text/plain", false, null, stream("abc"), true, null));
		assertEquals(List.of(), host.getBinaryService().listBlobs(10, null));
		assertEquals(0, new File(host.getStorageProvider().getTempStorageDirectoryPath()).list().length);
	}

	@Test
	void aBlobThatIsNotTransientIsStoredAtOnce() {
		// With the sixth argument false, the content is stored and signed at once, without a
		// completion call.
		IBlob blob = engine.createBlob(3, "text/plain", false, null, stream("abc"), false, null);

		assertFalse(find(blob.id()).isTransientStorage());
		assertEquals(ByteString.wrap(sha256(bytes("abc"))), find(blob.id()).signature());
		assertArrayEquals(bytes("abc"), read(find(blob.id())));
	}

	private ImmutableBlob find(BlobId id) {
		// Casts to ImmutableBlob to reach internal state such as the parts and the transient flag.
		return (ImmutableBlob) host.getBinaryService().findBlob(id);
	}

	private File uploadFolder(BlobId id) {
		// The upload folder sits in temporary storage, named "m_" followed by the blob id's bytes
		// in hex.
		return new File(host.getStorageProvider().getTempStorageDirectoryPath(), "m_" + id.getBytes().toHexString());
	}
}
