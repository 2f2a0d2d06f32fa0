package com.calvodor.multiVoice;

/**
 * The resolution of a video meeting.
 */
public enum RKCloudVMRslType {
	RSL_LOW(0), RSL_MEDIUM(1), RSL_HIGH(2);

	private final int rslType;

	RKCloudVMRslType(int rslType) {
		this.rslType = rslType;
	}

	public int getRslType() {
		return rslType;
	}
}
