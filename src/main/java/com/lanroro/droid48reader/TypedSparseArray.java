/*
 * Typed wrapper over an int-keyed SparseArray; get returns null for absent keys, and put
 * overwrites existing ones.
 */
package com.lanroro.droid48reader;

import android.util.SparseArray;

public class TypedSparseArray<Type> {
        protected final SparseArray<Type> values = new SparseArray<Type>();

        public Type get(int key) {
            return values.get(key);
        }

        public void put(int key, Type value) {
            values.put(key, value);
        }
    }
