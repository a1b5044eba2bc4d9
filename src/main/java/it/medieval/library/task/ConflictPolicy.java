package it.medieval.library.task;

/**
 * @enum ConflictPolicy
 *
 * @see <ConflictQuery>
 */
public enum ConflictPolicy
{
    /** Leave the existing target alone. */
    SKIP,

    /** Use another name. */
    RENAME,

    /** Replace the existing target. */
    OVERWRITE;
}
