package it.medieval.dualfm;

import java.util.List;

/**
 * Receives the selected strings together with an addToPath flag.
 */
public interface ListCallback
{
	public void accept(List<String> selection, boolean addToPath);
}
