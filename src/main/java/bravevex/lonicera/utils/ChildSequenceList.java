/*
 * Keeps a chain of elements in which each element's parent id is the id of the element before it,
 * stored as a doubly linked list behind a dummy header with two hash indexes, one by id and one by
 * parent id. insert first tries to append after the tail; depending on InsertMode it may instead
 * cut the chain right after the element's parent and append there, or clear everything and start a
 * new chain. Removing an element also drops every element after it. A listener is told
 * synchronously of each add, update and remove.
 */
package bravevex.lonicera.utils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 记录元素的顺序：parent->child1->child2……。<br>
 * 允许在任何位置尝试插入。<br>
 */
public class ChildSequenceList implements Iterable<ChildSequenceList.Child> {

    /**
     * Dummy node with a null element; its next is the first real entry, and canInsertJump's
     * backward walk stops on reaching it.
     */
    private Entry header = new Entry(null, null, null);// 链表第一个元素，空数据
    /**
     * Equals header whenever the list is empty; insertTail and remove keep it pointing at the last
     * entry.
     */
    private Entry tail = header;// 链表最后一个元素
    /**
     * Its size is the list size, and isEmpty, contains and the insert checks all rely on it.
     */
    private HashMap<String, Entry> idMap = new HashMap<>();
    /**
     * Lets canInsertTail reject a new element whose id is already used as some element's parent
     * id.
     */
    private HashMap<String, Entry> parentIdMap = new HashMap<>();

    private OnChildListener listener;

    public void setOnChildListener(OnChildListener listener) {
        this.listener = listener;
    }

    /**
     * 向集合中插入一组element，全部插入成功时返回true
     */
    public boolean insertAll(ChildSequenceList list, InsertMode mode) {
        if (list == null) {
            throw new NullPointerException("list is null.");
        }
        // An empty source counts as failure rather than as a trivial success.
        if (list.isEmpty()) {
            return false;
        }
        // Stops at the first refused element; elements inserted before it stay, so false can still
        // mean the list changed.
        for (Child element : list) {
            if (!this.insert(element, mode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 把一个元素插入到当前集合的最后
     *
     * @param mode 当可以在最后插入时：把元素插入到当前集合的最后，并返回true<br>
     *             当在最后无法插入，在jump模式下，如果可以跳过关联的后置元素插入集合中，则返回true<br>
     *             当在最后无法插入，在force模式下，如果可以清空集合插入，则返回true<br>
     *             返回false的条件是：在tail模式下，不在集合的最后<br>
     *             在jump模式下，不在集合的最后，并且parentId作为id存在于集合中<br>
     *             在force模式下，从未出现的情况<br>
     */
    public boolean insert(Child element, InsertMode mode) {
        if (element == null) {
            throw new NullPointerException("element is null.");
        }

        // Appending needs the parent id to equal the tail's id and the id to be new both as an id
        // and as a parent id; an empty list accepts any element.
        if (canInsertTail(element)) {
            insertTail(element);
            return true;
        }
        if (mode == InsertMode.TAIL) {
            return false;
        }

        // Cuts the chain after the parent and appends there. Example: with A->B->C, inserting D
        // whose parent is A removes B and C, leaving A->D.
        if (canInsertJump(element)) {
            Entry entry = idMap.get(element.getParentId());
            if (entry.next != null) {
                Child child = entry.next.element;
                // remove also drops everything after the parent's successor, so only the parent
                // and what precedes it survive.
                remove(child.getId());
            }
            insertTail(element);
            return true;
        }
        if (mode == InsertMode.JUMP) {
            return false;
        }

        if (canInsertForce(element)) {
            // clear reports onChildRemove for every old element before onChildAdd reports the new
            // one.
            clear();
            insertTail(element);
            return true;
        }
        // 从未出现的情况
        return false;
    }

    /**
     * 更新集合中的指定Element的数据，parent没有变化时才会更新成功，该方法不改变元素的顺序<br>
     * 返回旧的元素数据；<br>
     * 如果返回null：<br>
     * 该元素不存在，或者parent发生了变化
     */
    public Child update(Child element) {
        if (element == null) {
            throw new NullPointerException("element is null.");
        }

        if (isEmpty()) {
            return null;
        }

        Entry entry = idMap.get(element.getId());
        if (entry == null) {
            return null;
        }

        // A changed parent would break the chain, so it is refused; the entry object is reused, so
        // neither index needs updating and the order stays.
        if (!equals(entry.element.getParentId(), element.getParentId())) {
            return null;
        }

        Child old = entry.element;
        entry.element = element;
        if (listener != null) {
            listener.onChildUpdate(old, element);
        }
        return old;
    }

    /**
     * 删除当前集合中具有指定id的后代<br>
     */
    public Child remove(String id) {
        // Removing truncates the list at that element: it and every later entry leave both
        // indexes, and the listener hears them in list order, starting with the given element.
        if (isEmpty() || !idMap.containsKey(id)) {
            return null;
        }

        Entry entry = idMap.remove(id);
        parentIdMap.remove(entry.element.getParentId());
        // For the first element the previous entry is header, which leaves the list empty.
        tail = entry.previous;// tail始终有值，不需要判null
        tail.next = null;
        if (listener != null) {
            listener.onChildRemove(entry.element);
        }
        // Detached entries keep their next links, so the loop can still walk them after the cut.
        Entry temp = entry;
        while (temp.next != null) {
            temp = temp.next;
            idMap.remove(temp.element.getId());// 从索引中删除后代
            parentIdMap.remove(temp.element.getParentId());// 从索引中删除后代
            if (listener != null) {
                listener.onChildRemove(temp.element);
            }
        }
        // Returns only the element with the given id, not its removed successors.
        return entry.element;
    }

    /**
     * 清空所有的元素
     */
    public void clear() {
        if (!isEmpty()) {
            // Removing the first element truncates everything after it, so one call empties the
            // list.
            remove(header.next.element.getId());
        }
    }

    public int size() {
        return idMap.size();
    }

    public boolean isEmpty() {
        return idMap.isEmpty();
    }

    /**
     * 判断当前集合中是否存在指定id的元素
     */
    public boolean contains(String id) {
        return idMap.containsKey(id);
    }

    public Child getFirst() {
        return isEmpty() ? null : header.next.element;
    }

    public Child getLast() {
        return isEmpty() ? null : tail.element;
    }

    public Child getNext(String id) {
        if (isEmpty()) {
            return null;
        }
        // Returns null for an unknown id and for the tail.
        Entry entry = idMap.get(id);
        if (entry == null || entry.next == null) {
            return null;
        }
        return entry.next.element;
    }

    /**
     * 判断一个元素是否可以直接插入当前集合的尾部
     */
    private boolean canInsertTail(Child element) {
        boolean value = false;
        // The first element is accepted whatever its parent id. Example: with A->B, an element
        // whose parent is B passes, one whose parent is A does not.
        if (isEmpty()) {
            value = true;
        } else {
            // id必须是新增的id
            if (!idMap.containsKey(element.getId()) && !parentIdMap.containsKey(element.getId())) {
                // element的父亲必须是最后一个子块的id
                value = equals(tail.element.getId(), element.getParentId());
            }
        }
        return value;
    }

    /**
     * 判断一个元素是否可以作为关联元素插入当前集合的尾部，插入到最后一个关联元素的后面<br>
     */
    private boolean canInsertJump(Child element) {
        // Starts true, so an empty list is accepted, though insert never gets here then because
        // canInsertTail already accepted.
        boolean value = true;
        if (!isEmpty()) {
            value = false;
            // parentId必须存在在集合中
            if (idMap.containsKey(element.getParentId())) {
                value = true;
                // Walks back from the parent to the first entry, covering only entries that
                // survive the cut; entries after the parent will be removed, so their ids may be
                // reused. Example: in A->B->C an element with id C and parent A passes, since only
                // A is checked.
                Entry temp = idMap.get(element.getParentId());
                // header's element is null, so the walk must stop before reading it.
                while (temp != null && temp != header) {
                    // id必须是新增的id，不能顺着链表找到该id
                    if (equals(temp.element.getId(), element.getId())) {
                        value = false;
                        break;
                    }
                    // parentId的新增的id，不能顺着链表找到该id
                    if (equals(temp.element.getParentId(), element.getId())) {
                        value = false;
                        break;
                    }
                    temp = temp.previous;
                }
            }
        }

        return value;
    }

    private boolean canInsertForce(Child element) {
        return true;
    }

    /**
     * 把元素插入集合的最后
     */
    private void insertTail(Child element) {
        // The new entry links back to the old tail, and both indexes are filled before the
        // listener is told, so a listener querying the list already sees the element.
        Entry entry = new Entry(element, null, tail);
        idMap.put(element.getId(), entry);
        parentIdMap.put(element.getParentId(), entry);
        tail.next = entry;
        tail = entry;
        if (listener != null) {
            listener.onChildAdd(element);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean dot = false;
        Iterator<Child> iterator = iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next().toString());
            sb.append("->");
            dot = true;
        }
        // Drops the trailing "->" after the last element; an empty list prints [].
        if (dot) {
            sb.delete(sb.length() - 2, sb.length());
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public Iterator<Child> iterator() {
        // header.next is null for an empty list, so hasNext is false at once.
        return new ChildSequenceIterator(header.next);
    }

    private static boolean equals(String s1, String s2) {
        // Null-aware equality: two nulls or the same reference match, a null never matches a
        // non-null, and the length test only short-cuts equals.
        return s1 == s2 ? true : ((s1 != null && s2 != null && s1.length() == s2.length()) ? s1.equals(s2) : false);
    }

    public interface Child {
        String getId();

        String getParentId();
    }

    /**
     * Called synchronously from inside the mutating methods, after the affected element has
     * entered or left the indexes.
     */
    public interface OnChildListener {

        void onChildAdd(Child child);

        void onChildUpdate(Child oldChild, Child newChild);

        void onChildRemove(Child child);

    }

    private static class Entry {
        Child element;
        Entry next;
        Entry previous;

        public Entry(Child element, Entry next, Entry previous) {
            this.element = element;
            this.next = next;
            this.previous = previous;
        }
    }

    private class ChildSequenceIterator implements Iterator<Child> {
        private Entry start;

        public ChildSequenceIterator(Entry start) {
            this.start = start;
        }

        @Override
        public boolean hasNext() {
            return start != null;
        }

        @Override
        public Child next() {
            Child element = start.element;
            start = start.next;
            return element;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * 模式<br>
     * TAIL表示在当前集合的最后插入数据<br>
     * JUMP表示如果在当前集合的最后无法插入数据，而数据可以作为关联元素插入时，则插入到关联元素的后面，跳过关联元素<br>
     * FORCE表示如果在当前集合的最后无法插入数据，而数据可以作为关联元素插入时，则插入到关联元素的后面，跳过关联元素；<br>
     * 如果还不可以插入，则清空集合，并把数据插入到集合的最后<br>
     */
    public static enum InsertMode {
        TAIL, JUMP, FORCE
    }
}
