package com.elviren.sms;

/** Represents the status of an SMS message */
class UcpStatus implements SmsStatus {

	/**
	 * Raw status code: "0" means delivered and "2" a permanent error; any other value, including
	 * null, is neither.
	 */
	private String status;
	/**
	 * Reason code, if applicable for status.
	 * Default not applicable value is -1
	 */
	private int reasonCode = -1;
	/** UCP status message */
	String description;

	void setStatus(String status) {
		this.status = status;
	}
	void setReasonCode(int code) {
		reasonCode = code;
	}
	void setDescription(String d) {
		description = d;
	}


	/**
	 * Checks if the message is delivered
	 * @return true if delivered
	 */
	public boolean isDelivered() {
		return "0".equals(status);
	}

	/**
	 * Checks if an error state is reached from which
	 * recovery can not be expected.
	 * @return true if error is permanent.
	 */
	public boolean isPermanentError() {
		return "2".equals(status);
	}


	/**
	 * Gets the reason code value associated with this status.
	 *
	 * @return  The reason code of the status string
	 */
	public int getReasonCode() {
		return reasonCode;
	}

	/**
	 * Gets a human readable string of the status obbject.
	 * @return the description of the status message.
	 */
	public String toString() {
		// A non-empty description replaces the generated text; the generated text always ends with
		// the reason code, -1 when none was set.
		if (description != null && description.length() > 0) return description;

		StringBuffer sb = new StringBuffer();
		if ("0".equals(status)) {
			sb.append("Message delivered");
		} else if ("2".equals(status)) {
			sb.append("Message not delivered");
		} else sb.append("Message buffered");

		sb.append(", Reason Code: ").append(reasonCode);

		return sb.toString();
	}
}
