/*
 * Names the keys a file listing can be sorted by: type, name, size, date and extension.
 */
package it.medieval.dualfm;

public enum SortField
{
	Type,
	Name,
	Size,
	Date,
	Ext
}
