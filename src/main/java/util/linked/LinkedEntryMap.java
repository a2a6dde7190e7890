/*
 * Keeps key/value entries in insertion order in a doubly linked list with head, tail and a count,
 * and finds keys by a linear scan from head. putIfAbsent appends only keys not yet present, and
 * remove tells every live iterator about a node before unlinking it, so each can step around it.
 * Every iterator is registered in a weak-keyed map when created. The forward and backward
 * iterators walk a range fixed at creation, while EntryIterator follows live links and so also
 * sees entries appended later.
 */
package util.linked;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Ordered collection of key/value entries kept in a doubly linked list.
 * <p>
 * Iterators register themselves with the collection, so entries may be removed
 * while iterating without invalidating them.
 * <p>
 * LinkedEntryMap also provides access to the first/last entries in its stored ordering.
 */
public class LinkedEntryMap implements Iterable {

    /**
     * remove calls onRemove on every registered iterator before it unlinks the node.
     */
    public static abstract class RemovalListener {
		abstract void onRemove(Node node);
	}

    /**
     * Null exactly when tail is null and the list is empty.
     */
    Node head;

    /**
     * Map entry
     */
    static class Node implements Map.Entry {
        final Object value;

        final Object key;

        Node next;

        Node prev;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Equal only to another Node with an equal key and value, so comparing against other
         * Map.Entry types gives false.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Node)) {
                return false;
            }
            Node other = (Node) o;
            return key.equals(other.key) && value.equals(other.value);
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public Object setValue(Object value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    private Node tail;

	/**
	 * Only the keys matter here, and the stored false values are never read. An iterator stays
	 * registered while reachable, and the weak keys let abandoned iterators drop out with no
	 * explicit close.
	 */
	private final WeakHashMap iterators = new WeakHashMap();

    /**
     * Changed only in addLast and remove, so size() needs no traversal.
     */
    private int count = 0;

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
        } else if (!(obj instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap other = (LinkedEntryMap) obj;
		// Differing counts return early, before any iteration.
		if (size() != other.size()) {
			return false;
        }
        // Entries are compared pairwise in list order, so the same entries in a different order
        // are not equal.
        Iterator e = iterator();
        Iterator o = other.iterator();
        while (e.hasNext() && o.hasNext()) {
            Map.Entry e1 = (Map.Entry) e.next();
            Object o1 = o.next();
            if (e1 == null ? o1 != null : !e1.equals(o1)) {
				return false;
            }
        }
        return !(e.hasNext() || o.hasNext());
	}

    /**
     * Gets the entry iterator in descending order
     *
     * @return the descending order entry iterator
     */
	public Iterator descendingIterator() {
		Iterator iterator = new BackwardIterator(tail, head);
		iterators.put(iterator, false);
		return iterator;
    }

	@Override
	public int hashCode() {
        int hashCode = 0;
        Iterator i = iterator();
        while (i.hasNext()) {
            // A plain sum ignores order, and equal maps hold equal entries, so they still get
            // equal hashes.
            hashCode += i.next().hashCode();
        }
        return hashCode;
	}

	public Map.Entry first() {
		return head;
    }

	@Override
	public Iterator iterator() {
		// The range from head to tail is captured now. With A, B present and C appended later, the
		// walk returns A and B, then stops because B is the captured end.
		Iterator iterator = new ForwardIterator(head, tail);
		iterators.put(iterator, false);
		return iterator;
	}

	/**
	 * Calls each stored key's equals against the argument and returns the first match; through
	 * putIfAbsent each key is stored once.
	 */
	protected Node findNode(Object key) {
		for (Node e = head; e != null; e = e.next) {
			if (e.key.equals(key)) {
				return e;
            }
        }
		return null;
    }

    /**
     * Gets the iterator on internal entries
     *
     * @return the iterator on internal entries
     */
	public EntryIterator entryIterator() {
		EntryIterator iterator = new EntryIterator();
		iterators.put(iterator, false);
		return iterator;
	}

	public Map.Entry last() {
		return tail;
	}

    /**
     * Appends the specified element to the end of this list.
     *
     * @param key the key of the entry to be added
     * @param value the value of the entry to be added
     * @return the added node
     */
    Node addLast(Object key, Object value) {
        // Does not check for an existing key; putIfAbsent does that before calling it.
        Node newNode = new Node(key, value);
        ++count;
        // An empty list makes the new node both head and tail.
        if (tail == null) {
            head = newNode;
        } else {
            tail.next = newNode;
            newNode.prev = tail;
        }
        tail = newNode;
        return newNode;
	}

	/**
	 * Returns the existing value and leaves the list unchanged when the key is present; otherwise
	 * it appends and returns null.
	 */
	public Object putIfAbsent(Object key, Object value) {
		Node old = findNode(key);
		if (old != null) {
			return old.value;
        } else {
            addLast(key, value);
        }
        return null;
	}

	public Object remove(Object key) {
		Node oldNode = findNode(key);
		if (oldNode == null) {
			return null;
		}
		--count;

        // Iterators are notified while the removed node still has its links, because they step
        // past it through nextOf and previousOf.
        if (!iterators.isEmpty()) {
            for (RemovalListener retainer : (Set<RemovalListener>) iterators.keySet()) {
                retainer.onRemove(oldNode);
            }
        }
        Node prev = oldNode.prev;
        Node next = oldNode.next;
        if (prev != null) {
            prev.next = next;
        } else {
            head = next;
        }
        if (oldNode.next != null) {
            oldNode.next.prev = prev;
        } else {
            tail = prev;
        }
        // Clearing both links leaves the removed node pointing nowhere into the list.
        oldNode.next = oldNode.prev = null;
        return oldNode.value;
	}

    /**
     * Gets the size
     *
     * @return the size
     */
	public int size() {
		return count;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next().toString());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
	}

    private static abstract class BaseIterator extends RemovalListener implements Iterator {

        Node last;

        Node next;

        /**
         * next is the node the next call will return, and last is the final node the walk may
         * return.
         */
        BaseIterator(Node current, Node last) {
            this.last = last;
            this.next = current;
		}

        private Node computeNext() {
            // The walk ends after returning last. A null last means the range has been removed
            // entirely.
            return next == last || last == null ? null : nextOf(next);
        }

        @Override
        public void onRemove(Node removed) {
            // Removing the only node left in the range ends the iterator.
            if (last == removed && removed == next) {
                last = next = null;
            }
            if (last == removed) {
                // A removed end moves the bound back one step, toward nodes already visited.
                last = previousOf(last);
            }
            if (next == removed) {
                // computeNext runs after the end has been adjusted, so the iterator steps over the
                // removed node. With next B in A, B, C, removing B makes next C.
                next = computeNext();
            }
        }

        @Override
		public Map.Entry next() {
            Node next = this.next;
            this.next = computeNext();
            // Returns null once exhausted rather than throwing.
            return next;
		}

        @Override
		public boolean hasNext() {
			return next != null;
		}
        
        abstract Node previousOf(Node node);

        abstract Node nextOf(Node node);
    }

    /**
     * Mirrors ForwardIterator by swapping the links: moving on follows prev, and moving back
     * follows next.
     */
    private static class BackwardIterator extends BaseIterator {

        BackwardIterator(Node previous, Node last) {
            super(previous, last);
        }

        @Override
        Node previousOf(Node current) {
            return current.next;
		}

        @Override
        Node nextOf(Node next) {
            return next.prev;
        }
    }

    static class ForwardIterator extends BaseIterator {

        ForwardIterator(Node next, Node last) {
            super(next, last);
        }

        @Override
        Node previousOf(Node current) {
            return current.prev;
        }

        @Override
        Node nextOf(Node next) {
            return next.next;
        }
    }

    /**
     * Stable iterator on the map entries, which allows node removal during iteration
     */
    public class EntryIterator extends RemovalListener implements Iterator {

        /**
         * True until the first next call. It becomes true again when the returned node was head
         * and gets removed, so the walk restarts from the new head.
         */
        private boolean atStart = true;

        /**
         * The node last returned. Its live next link is read on each call, so entries appended
         * later are reached.
         */
        private Node cursor;

        EntryIterator() {}

        @Override
		public boolean hasNext() {
            return atStart ? head != null : cursor != null && cursor.next != null;
        }

        @Override
        void onRemove(Node node) {
            if (node == cursor) {
                // The cursor moves back one node, so the next call returns whatever follows that
                // node after unlinking. For A, B, C with cursor B, removing B makes the next call
                // return C.
                cursor = cursor.prev;
                atStart = cursor == null;
            }
        }

        @Override
		public Map.Entry next() {
			Node next;
			if (atStart) {
                atStart = false;
				next = head;
			} else {
				next = cursor != null ? cursor.next : null;
            }
            cursor = next;
            return cursor;
        }
    }

}
