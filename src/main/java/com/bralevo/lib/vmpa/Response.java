package com.bralevo.lib.vmpa;

/** A response record returned by the MPA, such as the log entry of GET DATA 9F4D. */
public class Response {

	/** Raw data for this response. */
	private byte[] data;

	/** Populate the response data from byte array, skipping the first 6 bytes as readCdi does.
	@param byteResponse	A byte array containing the data for this response */
	public void readResponse(byte[] byteResponse) {
		data = new byte[byteResponse.length - 6];
		System.arraycopy(byteResponse, 6, data, 0, data.length);
	}

	/** Get raw data for this response.
	@return Byte array containing the raw data for this response. */
	public byte[] getBytes() { return data; }
}
