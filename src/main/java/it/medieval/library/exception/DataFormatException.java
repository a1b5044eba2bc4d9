/*
 * Checked exception that carries only a message; callers must catch it or declare it.
 */
package it.medieval.library.exception;

/**
 * Checked exception thrown by the archive readers; see its users.
 */
public class DataFormatException extends Exception
{
    public DataFormatException(String message)
    {
        super(message);
    }
}
