package renbedor.LiJson;

import org.json.JSONException;

/**
 * JSON error of the Li JSON classes; wraps the org.json error they hand the work to.
 */
public class LiJSONException extends JSONException {
	private static final long serialVersionUID = 1L;

	public LiJSONException(String message) {
		super(message);
	}

	public LiJSONException(String message, Throwable cause) {
		super(message, cause);
	}

	static LiJSONException from(JSONException e) {
		// An error that is already ours is returned as is, so wrapping twice never nests it.
		if (e instanceof LiJSONException) {
			return (LiJSONException) e;
		}
		return new LiJSONException(e.getMessage(), e);
	}
}
