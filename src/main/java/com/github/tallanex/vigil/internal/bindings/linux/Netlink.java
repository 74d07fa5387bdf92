/*
 * Exposes the C functions socket, bind, recv, close, getifaddrs and freeifaddrs to Java through
 * the foreign function API. Each function gets a lazily initialised private holder with its
 * descriptor, resolved symbol address and downcall handle. It also gets a public wrapper that
 * invokes that handle, and a $handle accessor for callers that want the handle itself. The
 * descriptor returned by socket is the first argument to bind, recv and close. Nothing here stores
 * that descriptor, so callers own it and must close it themselves.
 */
package com.github.tallanex.vigil.internal.bindings.linux;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

public class Netlink {
    /**
     * Same lookup order as the BSD binding: libraries loaded by this class's loader first, then
     * the linker's default lookup.
     */
    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());

    public static MethodHandle socket$handle() {
        return Netlink.socket.HANDLE;
    }

    public static int socket(int domain, int type, int protocol) {
        try {
            // The cast fixes the call-site return type to int so that invokeExact matches DESC.
            // Without it the call fails with WrongMethodTypeException.
            return (int) socket.HANDLE.invokeExact(domain, type, protocol);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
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

        public static final MemorySegment ADDR = Netlink.SYMBOL_LOOKUP.findOrThrow("socket");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle bind$handle() {
        return Netlink.bind.HANDLE;
    }

    /**
     * addr must point to a socket address structure of at least addrlen bytes. The call returns 0
     * on success and -1 on failure.
     */
    public static int bind(int sockfd, MemorySegment addr, int addrlen) {
        try {
            return (int) bind.HANDLE.invokeExact(sockfd, addr, addrlen);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class bind {
        /**
         * addrlen is passed as JAVA_INT, matching a 32-bit socklen_t.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT
        );

        public static final MemorySegment ADDR = Netlink.SYMBOL_LOOKUP.findOrThrow("bind");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle recv$handle() {
        return Netlink.recv.HANDLE;
    }

    /**
     * Returns the number of bytes stored into buf, or -1 on failure. len must not exceed buf's
     * size, because the native side does no bounds check.
     */
    public static long recv(int sockfd, MemorySegment buf, long len, int flags) {
        try {
            return (long) recv.HANDLE.invokeExact(sockfd, buf, len, flags);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class recv {
        /**
         * The long return and len map ssize_t and size_t as 64-bit values. flags is an int bit set
         * passed straight to recv.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT
        );

        /**
         * Resolved when this holder is first initialised, that is on the first recv or recv$handle
         * call, not when Netlink itself loads.
         */
        public static final MemorySegment ADDR = Netlink.SYMBOL_LOOKUP.findOrThrow("recv");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle close$handle() {
        return Netlink.close.HANDLE;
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

        public static final MemorySegment ADDR = Netlink.SYMBOL_LOOKUP.findOrThrow("close");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle getifaddrs$handle() {
        return Netlink.getifaddrs.HANDLE;
    }

    /**
     * On a 0 return, the list head is stored in the pointer-sized memory that ifap points at, and
     * must later be released with freeifaddrs.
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

        public static final MemorySegment ADDR = Netlink.SYMBOL_LOOKUP.findOrThrow("getifaddrs");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle freeifaddrs$handle() {
        return Netlink.freeifaddrs.HANDLE;
    }

    /**
     * Takes the list head read out of ifap, not ifap itself. No part of the list may be read after
     * this returns.
     */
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

        public static final MemorySegment ADDR = Netlink.SYMBOL_LOOKUP.findOrThrow("freeifaddrs");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    Netlink() {
    }
}
