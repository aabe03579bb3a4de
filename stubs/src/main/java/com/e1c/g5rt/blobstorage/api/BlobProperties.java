// Stand-in for the storage API's blob properties: hints that steer where and how content is kept.
package com.e1c.g5rt.blobstorage.api;

import com.e1c.annotations.Nullable;

import java.util.Objects;

import org.threeten.bp.Duration;

public final class BlobProperties {
	public static final ConfidentialityType DEFAULT_CONFIDENTIALITY = ConfidentialityType.NORMAL;
	public static final StorageReliabilityType DEFAULT_STORAGE_RELIABILITY = StorageReliabilityType.NORMAL;

	public enum ConfidentialityType {
		NORMAL,
		CONFIDENTIAL
	}

	public enum StorageReliabilityType {
		NORMAL,
		HIGH
	}

	@Nullable
	private final String code;
	private final boolean temporary;
	private final boolean personalData;
	private final boolean frequentAccess;
	@Nullable
	private final Duration frequentAccessDuration;
	private final ConfidentialityType confidentiality;
	private final StorageReliabilityType storageReliability;

	private BlobProperties(Builder builder) {
		this.code = builder.code;
		this.temporary = builder.temporary;
		this.personalData = builder.personalData;
		this.frequentAccess = builder.frequentAccess;
		this.frequentAccessDuration = builder.frequentAccessDuration;
		this.confidentiality = builder.confidentiality;
		this.storageReliability = builder.storageReliability;
	}

	/**
	 * Starts from the defaults: no code, not temporary, no personal data, frequent access without
	 * a duration, default confidentiality and reliability.
	 */
	public static Builder builder() {
		return new Builder();
	}

	@Nullable
	public String getCode() {
		return code;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public boolean isPersonalData() {
		return personalData;
	}

	public boolean hasFrequentAccess() {
		return frequentAccess;
	}

	@Nullable
	public Duration getFrequentAccessDuration() {
		return frequentAccessDuration;
	}

	public ConfidentialityType getConfidentiality() {
		return confidentiality;
	}

	public StorageReliabilityType getStorageReliability() {
		return storageReliability;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BlobProperties))
			return false;
		BlobProperties that = (BlobProperties) o;
		return temporary == that.temporary && personalData == that.personalData
				&& frequentAccess == that.frequentAccess && Objects.equals(code, that.code)
				&& Objects.equals(frequentAccessDuration, that.frequentAccessDuration)
				&& confidentiality == that.confidentiality && storageReliability == that.storageReliability;
	}

	@Override
	public int hashCode() {
		return Objects.hash(code, temporary, personalData, frequentAccess, frequentAccessDuration,
				confidentiality, storageReliability);
	}

	@Override
	public String toString() {
		return "BlobProperties[code=" + code + ", temporary=" + temporary + ", personalData=" + personalData
				+ ", frequentAccess=" + frequentAccess + ", frequentAccessDuration=" + frequentAccessDuration
				+ ", confidentiality=" + confidentiality + ", storageReliability=" + storageReliability + "]";
	}

	public static final class Builder {
		private String code;
		private boolean temporary;
		private boolean personalData;
		private boolean frequentAccess = true;
		private Duration frequentAccessDuration;
		private ConfidentialityType confidentiality = DEFAULT_CONFIDENTIALITY;
		private StorageReliabilityType storageReliability = DEFAULT_STORAGE_RELIABILITY;

		private Builder() {
		}

		public Builder code(@Nullable String code) {
			this.code = code;
			return this;
		}

		public Builder temporary(boolean temporary) {
			this.temporary = temporary;
			return this;
		}

		public Builder personalData(boolean personalData) {
			this.personalData = personalData;
			return this;
		}

		public Builder frequentAccess(boolean frequentAccess) {
			this.frequentAccess = frequentAccess;
			return this;
		}

		public Builder frequentAccessDuration(@Nullable Duration frequentAccessDuration) {
			this.frequentAccessDuration = frequentAccessDuration;
			return this;
		}

		public Builder confidentiality(ConfidentialityType confidentiality) {
			this.confidentiality = Objects.requireNonNull(confidentiality);
			return this;
		}

		public Builder storageReliability(StorageReliabilityType storageReliability) {
			this.storageReliability = Objects.requireNonNull(storageReliability);
			return this;
		}

		public BlobProperties build() {
			return new BlobProperties(this);
		}
	}
}
