package renbedor.ZenlaNo.communication;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.LiJson.LiJSONException;

/**
 * This class represents a result of a particular request from external source.
 * 
 */
public final class LiAsyncTaskResult<T> {

	/**
	 * The inner result.
	 */
	private LiObjRequestInner result;
	
	/**
	 * The error.
	 */
	public LiErrorHandler error;

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	public LiObjRequestInner getResult() {
		return result;
	}

	/**
	 * Gets the error.
	 *
	 * @return the error
	 */
	public LiErrorHandler getError() {
		return error;
	}

	/**
	 * Instantiates a new application's asynchronous task result with a specific result
	 * 
	 * @param result
	 *            - The Inner result.
	 */
	public LiAsyncTaskResult(LiObjRequestInner result) {
		// Leaving error null marks this as a successful result.
		this.result = result;
		this.error = null;
	}

	/**
	 * Instantiates a new application's asynchronous task result with a specific response error
	 * 
	 * @param error
	 *            - The response error.
	 */
	public LiAsyncTaskResult(LiErrorHandler error) {
		// Only the error is set, so getResult returns null for a result built this way.
		this.error = error;
	}

	/**
	 * Instantiates a new renbedor's asynchronous task response.
	 *
	 * @param ex the exception
	 */
	public LiAsyncTaskResult(LiJSONException ex) {
		// A JSON parse failure becomes an error with code 0 and the exception's message.
		this.error = new LiErrorHandler(0, ex.getMessage());
	}
}
