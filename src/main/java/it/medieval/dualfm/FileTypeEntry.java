/*
 * Immutable record that ties a FileType to its icon resource id and to the extensions that select
 * it; a null extension array marks the fallback entry.
 */
package it.medieval.dualfm;

final class FileTypeEntry
{
	public final FileType type;
	public final int iconRes;
	public final String[] extensions;

	public FileTypeEntry(FileType type, int iconRes, String[] extensions)
	{
		this.type=type;
	    this.iconRes=iconRes;
	    this.extensions=extensions;
	}
	
}
