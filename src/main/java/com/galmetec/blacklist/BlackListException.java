/*
 * Unchecked exception for blacklist failures that carries a numeric error code next to its
 * message; the constants below give the codes, all of them negative.
 */
package com.galmetec.blacklist;

public class BlackListException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public static final int CONFIG_ERR = -1;
	public static final int NO_CONN_ERR = -2;
	public static final int SQL_ERR = -3;
	public static final int FILE_ERR = -4;
	public static final int DATA_ERR = -5;
	private int errorCode;
	/**
	 * Holds the same text passed to super, so getErrorDescribe and getMessage return the same
	 * string.
	 */
	private String errorDescribe;
	
	public BlackListException(int errorCode, String errorDescribe) {
		super(errorDescribe);
		this.errorCode = errorCode;
		this.errorDescribe = errorDescribe;
	}
	
	public BlackListException(int errorCode, String errorDescribe, Throwable cause) {
		super(errorDescribe, cause);
		this.errorCode = errorCode;
		this.errorDescribe = errorDescribe;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescribe() {
		return errorDescribe;
	}

}
