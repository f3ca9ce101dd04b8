/*
 * Chooses the push bridge at runtime by trying the HuaWei, XiaoMi and JiGuang bridge classes by
 * name, in that order. It returns a new instance of the first one that loads and constructs
 * through its no-argument constructor, and an EmptyBridge when none does.
 */
package com.liulishuo.havok;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;

public class Util {

    @NonNull
    static HavokBridge createBridge() {
        try {
            // A class that is present but fails to construct also falls through to the next
            // candidate.
            Class<?> clazz = Class.forName("com.liulishuo.havok.huawei.HWHavokBridge");
            return (HavokBridge) clazz.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            try {
                Class<?> clazz = Class.forName("com.liulishuo.havok.xiaomi.MiHavokBridge");
                return (HavokBridge) clazz.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                    | NoSuchMethodException | InvocationTargetException ex) {
                try {
                    Class<?> clazz = Class.forName("com.liulishuo.havok.jiguang.JPushHavokBridge");
                    return (HavokBridge) clazz.getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                        | NoSuchMethodException | InvocationTargetException exc) {
                    // Returned when none of the three can be created, so callers always get a
                    // non-null bridge.
                    return new EmptyBridge();
                }
            }
        }
    }

}
