/*
 * Keeps a fixed number of slots in one array built from the element class, and add writes at a
 * running counter modulo capacity, so once the array is full each new element replaces the oldest
 * one. Empty slots hold emptyValue, which is null unless given, and size, isEmpty and toArray
 * count the slots that are not that exact reference. Index arguments are wrapped modulo capacity
 * instead of being range-checked. Iterators share the live array and start at the write counter's
 * slot, so a full buffer is walked from oldest to newest.
 */
package com.soltefen.mobile.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * An Array based At capacity fixed collection that override excessive elements
 *
 * @param <E> element type
 */
public class CircularBuffer<E> implements List<E> {

    /**
     * Iterators get this same array, so writes made through an iterator change the buffer.
     */
    public final E[] buffer;

    /**
     * Compared with != in size and toArray, so only this exact reference counts as an empty slot,
     * not an equal value.
     */
    public final E emptyValue;
    /**
     * Grows by one on every add and is only reduced modulo capacity when used; with capacity 3,
     * adds number 0 to 3 write slots 0, 1, 2 and then 0 again.
     */
    public int writeIndex = 0;
    public final int capacity;

    /**
     * @param capacity  max capacity.
     * @param generator element class.
     */
    public CircularBuffer(int capacity, Class<E> generator) {
        this(capacity, generator, null);
    }

    /**
     * @param capacity max capacity.
     * @param generator element class.
     * @param emptyValue representing empty slot.
     */
    @SuppressWarnings("unchecked")
    public CircularBuffer(int capacity, Class<E> generator, E emptyValue) {
        // A capacity of zero would make every modulo below throw ArithmeticException.
        if (capacity <= 0) {
            throw new IllegalArgumentException("Expecting capacity larger then 0");
        }
        this.capacity = capacity;
        this.emptyValue = emptyValue;
        buffer = (E[]) Array.newInstance(generator, capacity);
        // Array.newInstance fills the slots with null, so this pass is what puts a non-null
        // emptyValue into every slot.
        clear();
    }

    @Override
    public void add(int index, E element) {
        // Overwrites the slot without shifting and leaves writeIndex alone; index 5 with capacity
        // 3 writes slot 2.
        buffer[index % capacity] = element;
    }

    @Override
    public boolean add(E e) {
        // The post-increment uses the old counter for the slot, so the first add lands in slot 0.
        buffer[writeIndex++ % capacity] = e;
        return true;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new UnsupportedOperationException("addAll(int index, Collection<? extends E> c)");
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // A collection larger than capacity wraps around, leaving only its last capacity elements
        // in place.
        for (E e: c) {
            add(e);
        }
        return true;
    }

    @Override
    public void clear() {
        for (int i = 0; i < capacity; i++) {
            buffer[i] = emptyValue;
        }
        writeIndex = 0;
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) > -1;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
            if (indexOf(o) == -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public E get(int index) {
        return buffer[index % capacity];
    }

    @Override
    public int indexOf(Object o) {
        for (int i = 0; i < capacity; i++) {
            // Returns the raw slot number, which after wrap-around is not the order of insertion.
            if (o.equals(buffer[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator<E> iterator() {
        return listIterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        for (int i = capacity - 1; i >= 0; i--) {
            if (o.equals(buffer[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ListIterator<E> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        // The write counter is copied here, so adds made after this call do not move where the
        // iterator starts.
        return new CircularBufferIterator<>(index, buffer, capacity, writeIndex);
    }

    @Override
    public E remove(int index) {
        final E e = get(index);
        // Leaves a hole in place and does not move writeIndex, so a later add does not refill this
        // slot unless the counter reaches it.
        buffer[index % capacity] = emptyValue;
        return e;
    }

    @Override
    public boolean remove(Object o) {
        final int index = indexOf(o);
        if (index > -1) {
            // The index from indexOf is already a slot number, so no modulo is needed.
            buffer[index] = emptyValue;
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean modified = false;
        for (Object o : c) {
            if (remove(o)) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean changed = false;
        for (int i = 0; i < capacity; i++) {
            if (changed = !c.contains(buffer[i])) {
                buffer[i] = emptyValue;
            }
        }
        return changed;
    }

    @Override
    public E set(int index, E element) {
        final E item = get(index);
        add(index, element);
        return item;
    }

    @Override
    public int size() {
        int size = 0;
        for (E e : buffer) {
            if (e != emptyValue) {
                ++size;
            }
        }
        return size;
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // Copies the raw slots into a new fixed-size list, so changes to it do not reach the
        // buffer.
        return Arrays.asList(Arrays.copyOfRange(buffer, fromIndex % capacity, toIndex % (capacity+1)));
    }

    @Override
    public Object[] toArray() {
        final Object[] array = new Object[size()];
        int index = 0;
        for (E e :buffer) {
            if (e != emptyValue) {
                array[index++] = e;
            }
        }
        return array;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a) {
        final Object[] elements = toArray();
        if (a.length < elements.length) {
            // A new array of the argument's runtime type is returned when the given one is too
            // small.
            return (T[]) Arrays.copyOf(elements, elements.length, a.getClass());
        }
        System.arraycopy(elements, 0, a, 0, elements.length);
        if (a.length > elements.length) {
            // Marks the end of the copied elements when the caller's array is longer.
            a[elements.length] = null;
        }
        return a;
    }

    /**
     * Walks positions 0 up to size, each shifted by start and wrapped, and stores the last
     * position returned for set and remove.
     */
    public static class CircularBufferIterator<T> implements ListIterator<T> {

        public final T[] items;
        public final int size;
        public int position;
        public int start;
        public int last;

        public CircularBufferIterator(int position, T[] items, int size, int start) {
            this.position = position;
            this.items = items;
            this.size = size;
            this.start = start;
        }

        @Override
        public void add(T t) {
            // The pre-increment writes the slot after the cursor and moves the cursor onto it.
            items[(start + ++position) % size] = t;
        }

        @Override
        public boolean hasNext() {
            return position < size;
        }

        @Override
        public boolean hasPrevious() {
            return position > 0;
        }

        @Override
        public T next() {
            // Stores the position it read before advancing, so set and remove act on this element.
            return items[(start + (last = position++)) % size];
        }

        @Override
        public int nextIndex() {
            return position + 1;
        }

        @Override
        public T previous() {
            return items[(start + (last = --position)) % size];
        }

        @Override
        public int previousIndex() {
            return position - 1;
        }

        @Override
        public void remove() {
            items[(start + last) % size] = null;
        }

        @Override
        public void set(T t) {
            items[(start + last) % size] = t;
        }
    }
}
