package renbedor.ZenlaNo;

/**
 * Callback run once a worker thread has completed.
 */
public interface IFinishedTherad
{
	/**
	 * This method should be called when thread finished.
	 */
	void doWhenFinished();
}
