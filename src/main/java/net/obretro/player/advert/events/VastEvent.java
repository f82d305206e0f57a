package net.obretro.player.advert.events;

import net.obretro.api.player.Vast;
import net.obretro.utils.Analytics;

/**
 * Abstract class for any VastEvent. Responsibility of this event is to collect
 * all relevant VAST and advert data and transfer it to analytics system.
 */
public abstract class VastEvent implements GaEvent {

    private Vast.Descriptor descriptor;

    private static final boolean DEBUG = false;

    public void setDescriptor(Vast.Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Creates and returns category name for an event value.
     *
     * @return non-null string
     */
    protected abstract String getCategory();

    /**
     * Provides action field for an event value. By default VAST URL is used as an action in
     * most of the analytics value. Subclasses may override this method to change behavior.
     *
     * @return action string
     */
    protected String getAction() {
        // The descriptor must be set, otherwise this throws NullPointerException.
        return descriptor.url;
    }

    /**
     * Provides label field for an event value. By default advert type is used as a label in
     * most of the analytics value. Subclasses may override this method to change behavior.
     *
     * @return label string
     */
    protected String getLabel() {
        return descriptor.getType();
    }

    /**
     * Method should check whether all relevant data required for requested values was provided.
     *
     * @throws IllegalStateException if some data was not set
     */
    protected void check() {
        // Subclasses that need more data override this and call super first.
        if (descriptor == null) {
            throw new IllegalStateException(
                    "Set VAST descriptor before sending this event.");
        }
    }

    /**
     * Method collects data and returns {@link net.obretro.utils.Analytics.GaValues}.
     *
     * @return event value to send to analytics system
     */
    @Override
    public Analytics.GaValues getValues() {
        // The descriptor must already be set; hasTag() below dereferences it.
        Analytics.GaValues values = new Analytics.GaValues();
        values.category = getCategory();
        // A tag makes the category distinct per descriptor: category plus tag, concatenated with
        // no separator.
        if (descriptor.hasTag()) {
            values.category = values.category + descriptor.tag;
        }
        values.action = getAction();
        values.label = getLabel();
        return values;
    }

}
