package net.obretro.application.view.adapter;

/**
 * Binds a MultiTypeAdapter entry; position is the entry's index in the adapter.
 */
public interface MultiTypeHolder {
    /**
     * Called on every bind, for new and recycled row views alike.
     */
    void update(Object object, int position);
}
