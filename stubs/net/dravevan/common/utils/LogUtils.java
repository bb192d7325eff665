/*
 * Stand-in for the outside utility library's LogUtils, which cannot be had: only the member that
 * this library calls, written from its callers. See README.md, "stubs/".
 */
package net.dravevan.common.utils;

import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class LogUtils {

    private LogUtils() {
    }

    /**
     * Returns the messages of an exception and of each of its causes in one string, outermost first.
     *
     * @param throwable exception to describe
     * @return e.g. {@code "IOException: read failed <- SocketException: Connection reset"}
     */
    public static String getExceptionMessageChain(Throwable throwable) {
        return ExceptionUtils.getThrowableList(throwable).stream()
                .map(t -> t.getClass().getSimpleName() + ": " + t.getMessage())
                .collect(Collectors.joining(" <- "));
    }
}
