/*
 * Archive formats; ArchiveReader chooses its backend reader by this value.
 */
package it.medieval.library.archive;

public enum ArchiveType
{
    Zip,
    
    GZip,
    
    Tar;
}
