/*
 * Holds the worker state names and worker labels as two static string arrays, loaded from app
 * resources when the class is first used. The arrays can be replaced together later. indexOfState
 * finds a state's position in the state array.
 */
package pl.renrarex.procesy5.worker;

import org.apache.commons.lang3.ArrayUtils;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;

public final class WorkerLabels {
	/**
	 * This reads App.instance during class initialization, so it must be set before the class is
	 * first touched.
	 */
	public static String[] workerStates = App.instance.getResources().getStringArray(R.array.array_worker_states);
	public static String[] workerLabels = App.instance.getResources().getStringArray(R.array.array_worker_labels);

	public static void setWorkerArrays(final String[] states, final String[] labels) {
		workerStates = states;
		workerLabels = labels;
	}

	public static int indexOfState(final String state) {
		// Returns -1 when the state is not in the array or the array is null.
		return ArrayUtils.indexOf(workerStates, state);
	}
}
