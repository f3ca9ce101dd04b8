/*
 * Wraps an interface implementation in a proxy that forwards calls only inside a start–end window.
 * State moves from UN_START to DOING on the first @PromiseStart call and to FINISH on an
 * @PromiseEnd call made while in DOING. Ordinary calls pass through only while in DOING.
 * @PromiseIgnore methods always pass through, and every other call returns a zero or null value
 * without reaching the target.
 */
package com.liulishuo.sprout.Promise;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;

public class Promise<T> {
    private T target;
    private T proxy;

    private PromiseCallback callback;
    private State state = State.UN_START;

    private Promise(Class<T> tClass, T target) {
        if (!tClass.isInterface()) {
            // 保证调用者定义接口
            throw new IllegalStateException("tClass must be interface");
        }
        proxy = (T) Proxy.newProxyInstance(tClass.getClassLoader(), new Class[]{tClass}, this::handleInvocation);
        this.target = target;
        callback = tClass.getAnnotation(PromiseCallback.class);
        if (callback == null) {
            throw new IllegalStateException("callback interface must announce PromiseCallback");
        }

        if (!callback.enabled()) {
            // without an explicit start, calls are forwarded at once
            this.state = State.DOING;
        }
    }

    private Object handleInvocation(Object proxy, Method method, Object[] args) throws Throwable {
        return dispatchCall(proxy, method, args);
    }

    public State getState() {
        return state;
    }

    public T getProxy() {
        return proxy;
    }

    private Object dispatchCall(Object proxy, Method method, Object[] args) {
        PromiseStart start = method.getAnnotation(PromiseStart.class);
        PromiseEnd end = method.getAnnotation(PromiseEnd.class);

        PromiseIgnore ignore = method.getAnnotation(PromiseIgnore.class);

        try {
            if (ignore != null) {
                return method.invoke(target, args);
            }

            if (start != null && state == State.UN_START) {
                // 消息转发
                state = State.DOING;
                return method.invoke(target, args);
            }

            if (end != null && state == State.DOING) {
                state = State.FINISH;
                return method.invoke(target, args);
            }

            // A second start call made while in DOING matches no branch and is dropped, as is any
            // plain call made before start when the annotation is enabled.
            if (start == null && end == null && state == State.DOING) {
                return method.invoke(target, args);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new UndeclaredThrowableException(cause);
        }

        // Reached for every call that no branch forwarded; the target is not invoked.
        return defaultValue(method.getReturnType());
    }

    /**
     * A proxy returning null for a primitive return type would throw NullPointerException on
     * unboxing, so primitives get their zero value, while void and object types get null.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        return 0d;
    }

    public static <T> T wrapObject(T target) {
        // Uses only the first interface the target's class directly implements; a class that
        // implements none makes this index throw ArrayIndexOutOfBoundsException.
        Class<T> tClass = (Class<T>) target.getClass().getInterfaces()[0];
        return new Promise<T>(tClass, target).proxy;
    }

    public static <T> T createPromise(T target, Class<T> tClass) {
        return new Promise<T>(tClass, target).proxy;
    }


    private enum State {
        // 枚举有序
        UN_START,
        DOING,
        FINISH;
    }

}
