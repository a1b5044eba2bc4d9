package it.medieval.dualfm;

/**
 * Internal file actions.
 */
public enum FileAction
{
        /** transfer action. */
        TRANSFER,
        /** paste action. */
        PASTE,
        /** refresh action. */
        REFRESH,
        /** enter action. */
        ENTER,
        /** back action. */
        BACK,
        /** goto location action. */
        GOTO,
        /** home action. */
        HOME,
        /** bookmark action. */
        BOOKMARK,
        /** delete action. */
        DELETE,
        /** path create. */
        CREATEPATH,
        /** rename action. */
        RENAME,
        /** search action. */
        SEARCH,
        /** sort action. */
        SORT,
        /** temporary item action. */
        TEMPORARY,
        /** streaming action. */
        STREAMING,
        /** information action. */
        INFO,
        /**
         * These four constants carry no description here. Inserting constants anywhere but the end
         * changes ordinal() and the order of values().
         */
        O_ARCHIVE,
        N_ARCHIVE,
        T_ARCHIVE,
        E_ARCHIVE
}
