/*
 * Walks an object graph from a root and estimates each object's bytes from fixed layout constants,
 * returning a tree whose size() sums a subtree. profile runs a depth-first walk over an identity
 * set, so each reachable object becomes one node under whichever node first reached it;
 * references() gives the outgoing edges, shallowSize() the per-object estimate.
 */
package com.evtator.support.profiler;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Estimates the memory of an object graph (64 bit VM with compressed references: 12 byte object
 * header, 4 byte references, sizes aligned to 8). Each object is counted once; fields of JDK
 * classes that cannot be read are left out, but the elements of JDK collections and maps are
 * followed.
 */
public class ObjectProfiler {

    private static final int HEADER = 12, ARRAY_HEADER = 16, REF = 4;

    private ObjectProfiler() {
    }

    public static ObjectProfileNode profile(Object root) {
        // Identity decides whether an object was counted, so equal but distinct objects are each
        // counted.
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
        // root must be non-null, since shallowSize calls getClass on it.
        ObjectProfileNode rootNode = new ObjectProfileNode(root, shallowSize(root));
        seen.put(root, Boolean.TRUE);
        Deque<ObjectProfileNode> todo = new ArrayDeque<ObjectProfileNode>();
        todo.push(rootNode);
        while (!todo.isEmpty()) {
            ObjectProfileNode node = todo.pop();
            for (Object ref : references(node.object)) {
                // The seen set also stops cycles; Class objects are skipped so class metadata is
                // not counted.
                if (ref != null && !seen.containsKey(ref) && !(ref instanceof Class)) {
                    seen.put(ref, Boolean.TRUE);
                    ObjectProfileNode child = new ObjectProfileNode(ref, shallowSize(ref));
                    node.children.add(child);
                    todo.push(child);
                }
            }
        }
        return rootNode;
    }

    private static List<Object> references(Object o) {
        List<Object> refs = new ArrayList<Object>();
        Class<?> c = o.getClass();
        if (c.isArray()) {
            if (!c.getComponentType().isPrimitive()) {
                for (int i = 0, n = Array.getLength(o); i < n; i++) {
                    refs.add(Array.get(o, i));
                }
            }
            return refs;
        }
        // A String's character storage is priced into its shallowSize, so its fields are not
        // followed.
        if (o instanceof String) {
            return refs;
        }
        // Superclasses are walked too, since getDeclaredFields returns only one class's own
        // fields.
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                try {
                    // setAccessible can throw for fields of closed modules; such a field is
                    // dropped.
                    f.setAccessible(true);
                    refs.add(f.get(o));
                } catch (RuntimeException | IllegalAccessException e) {
                    // field of a closed module: not followed
                }
            }
        }
        // JDK collections and maps yield their elements directly, so contents stay reachable when
        // internal fields are unreadable; elements already reached are skipped by the seen set.
        if (o instanceof Collection && o.getClass().getName().startsWith("java.")) {
            refs.addAll((Collection<?>) o);
        } else if (o instanceof Map && o.getClass().getName().startsWith("java.")) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                refs.add(e.getKey());
                refs.add(e.getValue());
            }
        }
        return refs;
    }

    private static long shallowSize(Object o) {
        Class<?> c = o.getClass();
        if (c.isArray()) {
            Class<?> t = c.getComponentType();
            // An int[3] gives align(16 + 12) = 32.
            return align(ARRAY_HEADER + (long) Array.getLength(o) * (t.isPrimitive() ? primitiveSize(t) : REF));
        }
        if (o instanceof String) {
            // Priced as an object with 12 bytes of fields plus a one-byte-per-char array: "hello"
            // gives 24 + align(21) = 48.
            return align(HEADER + 12) + align(ARRAY_HEADER + ((String) o).length());
        }
        long size = HEADER;
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    size += f.getType().isPrimitive() ? primitiveSize(f.getType()) : REF;
                }
            }
        }
        return align(size);
    }

    private static int primitiveSize(Class<?> t) {
        if (t == long.class || t == double.class) {
            return 8;
        }
        if (t == int.class || t == float.class) {
            return 4;
        }
        if (t == short.class || t == char.class) {
            return 2;
        }
        return 1;
    }

    private static long align(long size) {
        // Rounds up to a multiple of 8: 28 becomes 32, 24 stays 24.
        return (size + 7) & ~7L;
    }
}
