package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * The failure of a dispatch command, as put into AsyncResult.exception.
 */
public class CommandException extends RuntimeException {

    public enum Error {
        GENERIC_FAILURE,
        /** The command failed with a network cause code, see {@link #getExtendedError()}. */
        EXTENDED_ERROR
    }

    private final Error mError;

    private final int mExtendedError;

    public CommandException(Error e) {
        this(e, 0);
    }

    private CommandException(Error e, int extendedError) {
        super(e.toString());
        mError = e;
        mExtendedError = extendedError;
    }

    /**
     * Error number 100 gives EXTENDED_ERROR carrying extendedError, a packed cause code such as
     * 0x8506; any other number gives GENERIC_FAILURE.
     */
    public static CommandException fromRilErrno(int ril_errno, int extendedError) {
        if (ril_errno == 100) {
            return new CommandException(Error.EXTENDED_ERROR, extendedError);
        }
        return new CommandException(Error.GENERIC_FAILURE);
    }

    public Error getCommandError() {
        return mError;
    }

    public int getExtendedError() {
        return mExtendedError;
    }
}
