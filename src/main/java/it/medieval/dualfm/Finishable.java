package it.medieval.dualfm;

/**
 * Callback with no arguments, invoked when an operation finishes.
 */
public interface Finishable {
	public void onFinished();
}
