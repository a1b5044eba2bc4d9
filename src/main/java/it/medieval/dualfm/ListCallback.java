package it.medieval.dualfm;

import java.util.List;

/**
 * Receives the selected file types together with the folder flag.
 */
public interface ListCallback
{
	public void accept(List<FileType> types, boolean folderCheck);
}
