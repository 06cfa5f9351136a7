/*
 * Keeps an ordered list of objects in an array that grows by 75 percent when full; removals shift
 * later elements left. Lookups compare with equals and treat a null argument as not found.
 * Index-based reads, removes and sets return null for out-of-range indexes instead of throwing.
 */
package unnamed;

public final class ObjectList {

    /**
     * Slots from size up to the array length are reset to null by removeAt, remove and clear, so
     * removed objects are not kept reachable.
     */
    private Object[] elements;
    private int size;
    private int growthPercent;

    public ObjectList() {
        this(10, 75);
    }

    public ObjectList(int initialCapacity) {
        this(initialCapacity, 75);
    }

    private ObjectList(int initialCapacity, int growthPct) {

        elements = new Object[initialCapacity];
        growthPercent = 75;
    }

    public final int size() {
        return size;
    }

    public final boolean contains(Object o) {
        if (o == null) {
            return false;
        } else {
            for (int i = 0; i < size; i++) {
                // The stored element is the receiver of equals, so its own equals decides the
                // match.
                if (elements[i].equals(o)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int indexOf(Object o) {
        if (o == null) {
            return -1;
        }

        for (int i = 0; i < size; i++) {
            if (elements[i].equals(o)) {
                return i;
            }
        }

        return -1;
    }

    public final Object elementAt(int index) {

        if ((index < 0) || (index >= size)) {
            return null;
        }

        return elements[index];
    }

    public final Object getLast() {

        if (size > 0) {
            return elements[size - 1];
        } else {
            return null;
        }
    }

    public final Object removeAt(int index) {

        if ((index < 0) || (index >= size)) {
            return null;
        }

        Object o;

        o = elements[index];

        // Shifting left from index+1 keeps the order. For size 4 and index 1, entries 2 and 3 move
        // to 1 and 2, size becomes 3, and slot 3 is cleared.
        for (int i = index + 1; i < size; i++) {
            elements[i - 1] = elements[i];
        }

        size--;

        elements[size] = null;

        return o;
    }

    public final boolean remove(Object o) {
        if (o == null) {
            return false;
        }

        int i;

        // -1 marks not found; only the first equal element is removed.
        int index = -1;

        for (i = 0; i < size; i++) {
            if (elements[i].equals(o)) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return false;
        }

        for (i = index + 1; i < size; i++) {
            elements[i - 1] = elements[i];
        }

        size--;

        elements[size] = null;

        return true;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            elements[i] = null;
        }

        size = 0;
    }

    public final void add(Object element) {
        if (size >= elements.length) {
            int currentCapacity = elements.length;

            // Growth example: capacity 10 becomes 10 + 750/100 = 17, then 17 + 1275/100 = 29.
            int newCapacity = currentCapacity
                    + ((currentCapacity * growthPercent) / 100);

            // For capacity 0 or 1 the integer percentage adds nothing, so capacity goes up by one
            // to make room for the new element.
            if (newCapacity == currentCapacity) {
                newCapacity++;
            }

            Object[] newBuffer = new Object[newCapacity];

            System.arraycopy(elements, 0, newBuffer, 0, size);

            elements = newBuffer;
        }

        elements[size] = element;

        size++;
    }

    public final Object set(int index, Object element) {

        if ((index < 0) || (index >= size)) {
            return null;
        }

        Object oldElement = elements[index];

        elements[index] = element;

        return oldElement;
    }

    public final String toString() {
        // 23 characters per element is only the initial buffer size; StringBuffer grows as needed.
        StringBuffer b = new StringBuffer(size * 23);

        b.append(super.toString()).append("{\n");

        for (int i = 0; i < size; i++) {
            b.append(elements[i]).append('\n');
        }

        b.append('}');

        return b.toString();
    }

    public final Object[] toArray(Object[] a) {
        System.arraycopy(elements, 0, a, 0, size);

        return a;
    }

    /**
     * This is the backing buffer: its length is the capacity, and entries past size are not
     * list content.
     */
    public final Object[] toArray() {
        return elements;
    }

    public final void addAll(ObjectList list) {
        int sumElements = size + list.size;

        // When both lists fit, the other list is copied right after the last element. Otherwise a
        // buffer of exactly the combined size is made, so the next add will grow it again.
        if (sumElements > elements.length) {
            Object[] newBuffer = new Object[sumElements];

            System.arraycopy(elements, 0, newBuffer, 0, size);

            System.arraycopy(list.elements, 0, newBuffer, size, list.size);

            elements = newBuffer;
        } else {
            System.arraycopy(list.elements, 0, elements, size, list.size);
        }

        size = sumElements;
    }
}
