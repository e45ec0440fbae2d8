package com.zalletia.belnenex.model;

/**
 * Plain holder for two strings; both start null and setters accept any value, including null.
 */
public class StringPair {
	private String first;
	private String second;

	/**
	 * @return the first
	 */
	public String getFirst() {
		return first;
	}

	/**
	 * @param first the first to set
	 */
	public void setFirst(String first) {
		this.first = first;
	}

	/**
	 * @return the second
	 */
	public String getSecond() {
		return second;
	}

	/**
	 * @param second the second to set
	 */
	public void setSecond(String second) {
		this.second = second;
	}
}
