// Stand-in for the platform's message list of the binary subsystem, in plain English.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IContentStorage;

public interface IMessageList {
	final class Messages {
		private Messages() {
		}

		public static String blob_object_load_error_occurred() {
			return "Binary object not found or could not be loaded.";
		}

		public static String content_stream_does_not_contain_enough_bytes() {
			return "The content stream does not contain enough bytes.";
		}

		public static String error_content_signature_not_equal_archive_signature(BlobId id) {
			return "The content signature of binary object " + id + " differs from the recorded signature.";
		}

		public static String error_import_object_conflict(BlobId id) {
			return "Binary object " + id + " already exists with another content length, type or signature.";
		}

		public static String error_multipart_upload_not_found(BlobId id) {
			return "Multipart upload " + id + " not found.";
		}

		public static String error_register_object_content_not_found(String signature) {
			return "Content with signature " + signature + " not found.";
		}

		public static String failed_to_write_temp_file(String file) {
			return "Failed to write temporary file " + file + ".";
		}

		public static String failed_upload_file_to_storage(IContentStorage storage, String file) {
			return "Failed to upload file " + file + " to storage " + storage + ".";
		}

		public static String failed_upload_object_to_storage(IContentStorage storage) {
			return "Failed to upload binary object to storage " + storage + ".";
		}

		public static String upload_binary_data_error_occurred() {
			return "An error occurred while uploading binary data.";
		}
	}
}
