/*
 * Fixed-size ring buffer: front indexes the oldest item, rear the next free slot, and front ==
 * rear means empty. One slot always stays free, so n slots hold n - 1 items, a size of 1 holds
 * nothing, and size must be above zero for the modulo.
 */
package com.b5m.raindrop.collector.cache;

/**
 * 利用数组的缓存队列 有定长，但是不阻塞，当队列一旦满了，就会自动从队尾填充，而队首的也会被挤掉
 */
public class TailQueue<T> {

    private Object[] datas;
    private int front, rear;

    public TailQueue(int size) {
        datas = new Object[size];
    }

    /**
     * 将data压入队列，循环赋值
     * @param data
     */
    public void add(T data) {
        int next = (rear + 1) % datas.length;
        // Full case: with size 3, adding A, B and C moves front from 0 to 1, so A is dropped and
        // get returns B, then C, then null.
        if (next == front) {
            front = (next + 1) % datas.length;
        }
        datas[rear] = data;
        rear = next;
    }

    /**
     * 从队首取 T
     * @return
     */
    @SuppressWarnings("unchecked")
    public T get() {
        if (rear == front) {
            return null;
        }
        T t = (T) datas[front];
        // Clearing the slot lets the taken item be garbage collected.
        datas[front] = null;
        front = (front + 1) % datas.length;
        return t;
    }
}
