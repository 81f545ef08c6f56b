/*
 * Holds one log request and, on flush, turns it into an android.util.Log call. prepareFlush builds
 * the text and tag first. It walks the current thread's stack to the first non-native frame
 * outside Thread, L and Log, pads the message to a column, and appends that frame's location.
 * finalFlush then sends finalTag and finalMessage at the level of type, passing the throwable when
 * one was given. L creates a new instance for every call.
 */
package com.melnevan.tianshui.utils;

public class Log {

    public enum Type {
        Error,
        Warning,
        Information,
        Debug,
        Verbose
    }

    /**
     * Set only by prepareFlush; both stay null until flush runs.
     */
    private String finalTag;
    private String finalMessage;
    private String message;
    private Object object;
    private Type type;
    private Throwable exception;

    /**
     * A Log built here has a null type, so flush prints nothing.
     */
    public Log() {
    }

    public Log(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * The object is rendered after the message as "[message] object".
     */
    public Log(Type type, String message, Object object) {
        this.type = type;
        this.message = message;
        this.object = object;
    }

    public Log(Type type, String message, Throwable e) {
        this.type = type;
        this.message = message;
        this.exception = e;
    }

    /**
     * @return always an empty string
     */
    public String getTag() {
        return L.EMPTY;
    }


    /**
     * @return always an empty string
     */
    public String getMessage() {
        return L.EMPTY;
    }

    /**
     * Reads the fields prepareFlush filled in, so it must run after it; a null type skips all
     * output.
     */
    private void finalFlush() {
        if (type != null) {
            if (exception == null) {
                switch (type) {
                    case Error:
                        android.util.Log.e(finalTag, finalMessage);
                        break;
                    case Warning:
                        android.util.Log.w(finalTag, finalMessage);
                        break;
                    case Information:
                        android.util.Log.i(finalTag, finalMessage);
                        break;
                    case Debug:
                        android.util.Log.d(finalTag, finalMessage);
                        break;
                    case Verbose:
                        android.util.Log.v(finalTag, finalMessage);
                        break;
                }
            } else {
                // Only Error breaks the throwable into separate lines; the other levels hand it to
                // android.util.Log, which appends its stack trace.
                switch (type) {
                    case Error:
                        // Errors log the message, then the exception and up to two causes as plain text
                        android.util.Log.e(finalTag, finalMessage);
                        android.util.Log.e(finalTag, exception.toString());
                        if (exception.getCause() != null) {
                            android.util.Log.e(finalTag, exception.getCause().toString());
                        }

                        if (exception.getCause() != null && exception.getCause().getCause() != null) {
                            android.util.Log.e(finalTag, exception.getCause().getCause().toString());
                        }
                        break;
                    case Warning:
                        android.util.Log.w(finalTag, finalMessage, exception);
                        break;
                    case Information:
                        android.util.Log.i(finalTag, finalMessage, exception);
                        break;
                    case Debug:
                        android.util.Log.d(finalTag, finalMessage, exception);
                        break;
                    case Verbose:
                        android.util.Log.v(finalTag, finalMessage, exception);
                        break;
                }
            }
        }
    }

    /**
     * Never throws: null becomes "null", and a toString that throws yields the empty string.
     */
    private String format(Object message) {
        try {
            String s = "";
            if (message == null)
                s = L.NULL;
            else
                s = message.toString();
            return s;
        } catch (Throwable e) {
            return L.EMPTY;
        }
    }

    private void prepareFlush() {
        try {
            String finalMessageBase = "";
            finalMessageBase = format(message);

            // Example: message "load" with object 5 becomes "[load] 5"; with no object the text
            // stays "load".
            if (object == null)
                finalMessageBase += "";
            else
                finalMessageBase = "[" + finalMessageBase + "] " + format(object);

            // The first frame that passes the filters below is taken as the caller.
            Thread currentThread = Thread.currentThread();
            for (StackTraceElement currentStack : currentThread.getStackTrace()) {
                if (!currentStack.isNativeMethod()) {
                        /*
                        Skip frames of Thread and of the logging classes themselves.
                        */
                    if (!currentStack.getClassName().equals(Thread.class.getName()) &&
                            !currentStack.getClassName().equals(L.class.getName()) &&
                            !currentStack.getClassName().equals(Log.class.getName())) {
                        StringBuilder finalMessageBuilder = new StringBuilder();
                        finalMessageBuilder.append(finalMessageBase);

                        // Pads to 90 characters so locations line up. For example, a 10-character
                        // text gets 80 spaces, while text of 90 or more gets none because required
                        // is zero or negative.
                        int required = 90 - finalMessageBase.length();
                        for (int i = 0; i < required; i++) {
                            finalMessageBuilder.append(" ");
                        }

                        finalMessageBuilder.append(" at ");
                        finalMessageBuilder.append(currentStack.getClassName());
                        finalMessageBuilder.append(".");
                        finalMessageBuilder.append(currentStack.getMethodName());
                        finalMessageBuilder.append("(");
                        finalMessageBuilder.append(currentStack.getFileName());
                        finalMessageBuilder.append(":");
                        finalMessageBuilder.append(currentStack.getLineNumber());
                        finalMessageBuilder.append(")");

                        finalMessage = finalMessageBuilder.toString();

                        // Tag is the simple class name plus the method; a frame in class x.y.Foo,
                        // method bar, gives "Foo.bar". For a class with no package, lastIndexOf
                        // returns -1 and the whole name is kept.
                        finalTag = currentStack.getClassName().substring(currentStack.getClassName().lastIndexOf(".") + 1, currentStack.getClassName().length()) + "." + currentStack.getMethodName();

                        // Stops at the first qualifying frame, the nearest caller of L or Log.
                        return;
                    }
                }
            }

            // Reached only when no frame qualifies: the tag falls back to the thread name for a
            // plain Thread, or to the subclass's simple name otherwise, and the message carries no
            // location.
            if (currentThread.getClass().equals(Thread.class)) {
                finalTag = currentThread.getName();
            } else {
                finalTag = currentThread.getClass().getSimpleName();
            }

            finalMessage = finalMessageBase;
        } catch (Throwable e) {
            // Any failure while building leaves an empty tag and message, so finalFlush still logs
            // instead of throwing.
            finalTag = L.EMPTY;
            finalMessage = L.EMPTY;
        }
    }

    /**
     * Order matters: finalFlush reads fields that prepareFlush sets.
     */
    public void flush() {
        prepareFlush();
        finalFlush();
    }
}
