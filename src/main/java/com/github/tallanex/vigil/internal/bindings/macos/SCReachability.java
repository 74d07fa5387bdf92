/*
 * Exposes macOS SystemConfiguration and CoreFoundation functions, plus the kCFRunLoopDefaultMode
 * constant, to Java through the foreign function API for checking whether an address is reachable.
 * A reachability target is created from a socket address and can be queried directly with
 * SCNetworkReachabilityGetFlags. It can also be given a callback and scheduled in the default mode
 * on the run loop returned by CFRunLoopGetCurrent. CFRunLoopRun then blocks that thread and
 * delivers callbacks until CFRunLoopStop is called. Teardown is the reverse: unschedule the target
 * from the same run loop and mode, then CFRelease it.
 */
package com.github.tallanex.vigil.internal.bindings.macos;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

public class SCReachability {
    /**
     * A function resolves only if the framework defining it is visible to one of these lookups;
     * nothing in this class loads a library itself.
     */
    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());

    public static MethodHandle SCNetworkReachabilityCreateWithAddress$handle() {
        return SCNetworkReachabilityCreateWithAddress.HANDLE;
    }

    /**
     * allocator may be MemorySegment.NULL to use the default allocator, and address points to a
     * sockaddr structure. The result is a zero-length segment holding a reference the caller owns
     * and must pass to CFRelease, or NULL on failure.
     */
    public static MemorySegment SCNetworkReachabilityCreateWithAddress(MemorySegment allocator, MemorySegment address) {
        try {
            return (MemorySegment) SCNetworkReachabilityCreateWithAddress.HANDLE.invokeExact(allocator, address);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class SCNetworkReachabilityCreateWithAddress {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS
        );

        public static final MemorySegment ADDR = SCReachability.SYMBOL_LOOKUP.findOrThrow("SCNetworkReachabilityCreateWithAddress");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle SCNetworkReachabilityGetFlags$handle() {
        return SCNetworkReachabilityGetFlags.HANDLE;
    }

    /**
     * flags must point to four writable bytes, where the flag word is stored. Any nonzero result
     * means the flags were read.
     */
    public static byte SCNetworkReachabilityGetFlags(MemorySegment target, MemorySegment flags) {
        try {
            return (byte) SCNetworkReachabilityGetFlags.HANDLE.invokeExact(target, flags);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class SCNetworkReachabilityGetFlags {
        /**
         * CoreFoundation's Boolean is an unsigned char, hence JAVA_BYTE rather than JAVA_BOOLEAN
         * for the return value.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_BYTE,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS
        );

        public static final MemorySegment ADDR = SCReachability.SYMBOL_LOOKUP.findOrThrow("SCNetworkReachabilityGetFlags");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle CFRelease$handle() {
        return CFRelease.HANDLE;
    }

    /**
     * Drops one reference to cf, which must not be NULL. The object may be freed at once, so no
     * segment pointing at it may be used afterwards.
     */
    public static void CFRelease(MemorySegment cf) {
        try {
            CFRelease.HANDLE.invokeExact(cf);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class CFRelease {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            ValueLayout.ADDRESS
        );

        public static final MemorySegment ADDR = SCReachability.SYMBOL_LOOKUP.findOrThrow("CFRelease");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle SCNetworkReachabilitySetCallback$handle() {
        return SCNetworkReachabilitySetCallback.HANDLE;
    }

    /**
     * callout is a native function pointer, such as an upcall stub, and context points to the
     * context structure handed to it. An upcall stub's arena must stay open while the target can
     * still fire, because the native side keeps the pointer.
     */
    public static byte SCNetworkReachabilitySetCallback(MemorySegment target, MemorySegment callout, MemorySegment context) {
        try {
            return (byte) SCNetworkReachabilitySetCallback.HANDLE.invokeExact(target, callout, context);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class SCNetworkReachabilitySetCallback {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_BYTE,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS
        );

        public static final MemorySegment ADDR = SCReachability.SYMBOL_LOOKUP.findOrThrow("SCNetworkReachabilitySetCallback");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle SCNetworkReachabilityScheduleWithRunLoop$handle() {
        return SCNetworkReachabilityScheduleWithRunLoop.HANDLE;
    }

    /**
     * Callbacks registered through SCNetworkReachabilitySetCallback are delivered on the thread
     * that runs runLoop. A nonzero return means the target was scheduled.
     */
    public static byte SCNetworkReachabilityScheduleWithRunLoop(MemorySegment target, MemorySegment runLoop, MemorySegment runLoopMode) {
        try {
            return (byte) SCNetworkReachabilityScheduleWithRunLoop.HANDLE.invokeExact(target, runLoop, runLoopMode);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class SCNetworkReachabilityScheduleWithRunLoop {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_BYTE,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS
        );

        public static final MemorySegment ADDR = SCReachability.SYMBOL_LOOKUP.findOrThrow("SCNetworkReachabilityScheduleWithRunLoop");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle SCNetworkReachabilityUnscheduleFromRunLoop$handle() {
        return SCNetworkReachabilityUnscheduleFromRunLoop.HANDLE;
    }

    /**
     * The target is removed only when runLoop and runLoopMode match the pair that was passed when
     * it was scheduled.
     */
    public static byte SCNetworkReachabilityUnscheduleFromRunLoop(MemorySegment target, MemorySegment runLoop,
            MemorySegment runLoopMode) {
        try {
            return (byte) SCNetworkReachabilityUnscheduleFromRunLoop.HANDLE.invokeExact(target, runLoop, runLoopMode);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class SCNetworkReachabilityUnscheduleFromRunLoop {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_BYTE,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS
        );

        public static final MemorySegment ADDR = SCReachability.SYMBOL_LOOKUP.findOrThrow("SCNetworkReachabilityUnscheduleFromRunLoop");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle CFRunLoopGetCurrent$handle() {
        return CFRunLoopGetCurrent.HANDLE;
    }

    /**
     * Returns the calling thread's run loop, so it must be called on the thread that will later
     * call CFRunLoopRun. The segment is zero-length and serves only as an opaque reference.
     */
    public static MemorySegment CFRunLoopGetCurrent() {
        try {
            return (MemorySegment) CFRunLoopGetCurrent.HANDLE.invokeExact();
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class CFRunLoopGetCurrent {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.ADDRESS
        );

        public static final MemorySegment ADDR = SCReachability.SYMBOL_LOOKUP.findOrThrow("CFRunLoopGetCurrent");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle CFRunLoopRun$handle() {
        return CFRunLoopRun.HANDLE;
    }

    /**
     * Blocks the calling thread and dispatches scheduled callbacks until CFRunLoopStop is called
     * on its run loop or no sources remain. Java code invoked from those callbacks runs on this
     * thread.
     */
    public static void CFRunLoopRun() {
        try {
            CFRunLoopRun.HANDLE.invokeExact();
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class CFRunLoopRun {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid();

        public static final MemorySegment ADDR = SCReachability.SYMBOL_LOOKUP.findOrThrow("CFRunLoopRun");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    public static MethodHandle CFRunLoopStop$handle() {
        return CFRunLoopStop.HANDLE;
    }

    /**
     * Can be called from another thread, using the reference that CFRunLoopGetCurrent returned on
     * the running thread; this makes that thread's CFRunLoopRun return.
     */
    public static void CFRunLoopStop(MemorySegment rl) {
        try {
            CFRunLoopStop.HANDLE.invokeExact(rl);
        } catch (@SuppressWarnings("unused") Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class CFRunLoopStop {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            ValueLayout.ADDRESS
        );

        public static final MemorySegment ADDR = SCReachability.SYMBOL_LOOKUP.findOrThrow("CFRunLoopStop");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);

    }

    /**
     * The symbol names a global variable holding a CFStringRef, not a function, so its address is
     * kept as data instead of being linked as a downcall.
     */
    private static class kCFRunLoopDefaultMode {

        /**
         * findOrThrow returns a zero-length segment. Reinterpreting it to the size of one pointer
         * lets the read at offset 0 pass bounds checks.
         */
        public static final MemorySegment SEGMENT = SCReachability.SYMBOL_LOOKUP.findOrThrow("kCFRunLoopDefaultMode")
            .reinterpret(ValueLayout.ADDRESS.byteSize());

    }

    public static MemorySegment kCFRunLoopDefaultMode() {
        // Reads the pointer stored in the variable, which is the mode string itself. Pass this
        // value, not SEGMENT, as runLoopMode.
        return kCFRunLoopDefaultMode.SEGMENT.get(ValueLayout.ADDRESS, 0L);
    }

    SCReachability() {
    }
}
