/* Stand-in for Curios' ICurioStacksHandler: one slot type's equipped and cosmetic stacks. */
package top.theillusivec4.curios.api.type.inventory;

/**
 * Curios declares ICurioStacksHandler as an interface, but here it is a concrete class whose two
 * handlers share one slot count.
 */
public class ICurioStacksHandler {
    private final IDynamicStackHandler cosmetics;
    private final IDynamicStackHandler stacks;

    public ICurioStacksHandler(int slots) {
        stacks = new IDynamicStackHandler(slots);
        cosmetics = new IDynamicStackHandler(slots);
    }

    public IDynamicStackHandler getCosmeticStacks() {
        return cosmetics;
    }

    public int getSlots() {
        return stacks.getSlots();
    }

    public IDynamicStackHandler getStacks() {
        return stacks;
    }
}
