/*
 * Collects items for one grid row up to a fixed count, and isFull reports when the size reaches
 * that count.
 */
package net.obretro.application.view.holder;

import java.util.ArrayList;

public class List2GridRow<T>
{
    private final ArrayList<T> list;
    private final int maxItems;

    public List2GridRow(int items)
    {
        // The capacity is preset to the row size. maxItems is what isFull compares against.
        this.list = new ArrayList<T>(items);
        maxItems = items;
    }

    public int getCount()
    {
        return list.size();
    }

    public T get(int position)
    {
        return list.get(position);
    }

    public boolean isFull()
    {
        // Compares with ==, so it is true only when the size equals maxItems exactly.
        return list.size() == maxItems;
    }

    public void add(T object) {
        list.add(object);
    }
}
