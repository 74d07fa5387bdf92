/*
 * Exposes the C functions socket, read, close, getifaddrs and freeifaddrs to Java through the
 * foreign function API. Each function has a private holder class that looks up its symbol and
 * builds a downcall handle. Each also has a public static wrapper that calls that handle, and a
 * $handle accessor that returns the handle itself. All holders share SYMBOL_LOOKUP. A holder is
 * initialised only on first use, so a missing symbol fails only when that one function is first
 * touched. A list obtained from getifaddrs is released by passing its head to freeifaddrs.
 */
package com.github.tallanex.vigil.internal.bindings.bsd;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

public class RouteSocket {
    /**
     * Searches libraries loaded through this class's loader first, then falls back to the native
     * linker's default lookup, which includes the standard C library.
     */
    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());

    public static MethodHandle socket$handle() {
        return RouteSocket.socket.HANDLE;
    }

    public static int socket(int domain, int type, int protocol) {
        try {
            // invokeExact needs the call-site type to match DESC exactly, so the int cast is
            // required. A returned -1 marks failure and is passed back unchanged.
            return (int) socket.HANDLE.invokeExact(domain, type, protocol);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            // The downcall itself cannot throw checked throwables, so any that surface are wrapped
            // here. Errors and runtime exceptions are rethrown as they are by the clause above.
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class socket {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT
        );

        /**
         * findOrThrow throws if the symbol is absent. That surfaces as ExceptionInInitializerError
         * on the first call and as NoClassDefFoundError on every later one.
         */
        public static final MemorySegment ADDR = RouteSocket.SYMBOL_LOOKUP.findOrThrow("socket");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle read$handle() {
        return RouteSocket.read.HANDLE;
    }

    public static long read(int fildes, MemorySegment buf, long nbyte) {
        try {
            return (long) read.HANDLE.invokeExact(fildes, buf, nbyte);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class read {
        /**
         * The size_t count and ssize_t result are mapped to JAVA_LONG, which matches 64-bit
         * platforms. read stores up to nbyte bytes into buf with no bounds check, so buf must be
         * at least that large.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG
        );

        public static final MemorySegment ADDR = RouteSocket.SYMBOL_LOOKUP.findOrThrow("read");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle close$handle() {
        return RouteSocket.close.HANDLE;
    }

    public static int close(int fd) {
        try {
            return (int) close.HANDLE.invokeExact(fd);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class close {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT
        );

        public static final MemorySegment ADDR = RouteSocket.SYMBOL_LOOKUP.findOrThrow("close");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle getifaddrs$handle() {
        return RouteSocket.getifaddrs.HANDLE;
    }

    /**
     * ifap must point to writable pointer-sized memory. On a 0 return, the head of the interface
     * list is stored there. That head must be read back out of ifap and later passed to
     * freeifaddrs.
     */
    public static int getifaddrs(MemorySegment ifap) {
        try {
            return (int) getifaddrs.HANDLE.invokeExact(ifap);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class getifaddrs {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS
        );

        public static final MemorySegment ADDR = RouteSocket.SYMBOL_LOOKUP.findOrThrow("getifaddrs");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle freeifaddrs$handle() {
        return RouteSocket.freeifaddrs.HANDLE;
    }

    public static void freeifaddrs(MemorySegment ifa) {
        try {
            freeifaddrs.HANDLE.invokeExact(ifa);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class freeifaddrs {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            ValueLayout.ADDRESS
        );

        public static final MemorySegment ADDR = RouteSocket.SYMBOL_LOOKUP.findOrThrow("freeifaddrs");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    RouteSocket() {
    }
}
