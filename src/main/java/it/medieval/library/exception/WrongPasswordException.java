/*
 * Checked exception with only a message, so every method that throws it must declare it.
 */
package it.medieval.library.exception;

/**
 * Checked exception thrown by the archive readers; see its users.
 */
public class WrongPasswordException extends Exception
{
    public WrongPasswordException(String message)
    {
        super(message);
    }
}
