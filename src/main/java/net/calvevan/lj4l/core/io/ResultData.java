package net.calvevan.lj4l.core.io;

/**
 * High-profile chunk of results meant to be returned by line readers and writers thanks to their read and write methods
 */
public class ResultData {

	/**
	 * All four fields are fixed at construction. Count stays 0 and caught stays null unless a
	 * constructor sets them.
	 */
	private final ResultState state;
	private final Exception caught;
	private final int count;
	private final int progress;


	/**
	 * Non-success or shortcut result with no exception and a count of zero.
	 */
	public ResultData(ResultState stateToSet, int progressToSet) {
		this(stateToSet, null, 0, progressToSet);
	}

	public ResultData(ResultState stateToSet, Exception caughtToSet, int progressToSet) {
		this(stateToSet, caughtToSet, 0, progressToSet);
	}

	/**
	 * Success result. The local reader and writer pass the number of lines handled and a
	 * percentage, e.g. 42 lines at 75.
	 */
	public ResultData(int countToSet, int progressToSet) {
		this(ResultState.SUCCESS, null, countToSet, progressToSet);
	}

	public ResultData(ResultState stateToSet, Exception caughtToSet, int countToSet, int progressToSet) {
		state = stateToSet;
		caught = caughtToSet;
		count = countToSet;
		progress = progressToSet;
	}

	/**
	 * The state of this result
	 * @return The current state of this line reader or writer
	 */
	public final ResultState getState() {
		return state;
	}

	/**
	 * Exception paired to this result
	 * @return The caught exception
	 */
	public final Exception getCaught() {
		return caught;
	}

	/**
	 * Delta count for this result
	 * @return The current count paired to the result
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * Delta progress for this result
	 * @return The current progress paired to the result
	 */
	public final int getProgress() {
		return progress;
	}


	public enum ResultState {
		SUCCESS, NOT_CONNECTED, FILE_NOT_FOUND, IO_ERROR, SKIP_ERROR;
	}

}
