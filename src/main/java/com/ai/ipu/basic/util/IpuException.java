/*
 * Checked exception that carries only a message string; path validation throws it.
 */
package com.ai.ipu.basic.util;

/**
 * IPU业务异常
 */
public class IpuException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            异常信息
	 */
	public IpuException(String message) {
		super(message);
	}
}
