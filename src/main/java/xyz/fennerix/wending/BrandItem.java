/*
 * A GeckoLib-animated focus item. On the server, its use either takes a rod snapshot or starts
 * brand work through Brands.start. It then plays a one-shot sweep animation, but only if work was
 * actually queued. The tier is fixed at construction and read by Brands.start to shorten the work
 * and lower its mana toll. The client side gets a FocusRenderer, created lazily.
 */
package xyz.fennerix.wending;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.fennerix.wending.client.FocusRenderer;

public final class BrandItem extends Item implements GeoItem {

    /**
     * Read by Brands.start: each tier takes 20 off the 60-tick work countdown and 15% off the mana
     * toll, so tier 1 gives 40 ticks and 0.85 of the base toll.
     */
    public final int tier;

    public BrandItem() {
        this(0);
    }

    public BrandItem(int tier) {
        super(new Properties().m_41487_(1));
        this.tier = tier;
        // Registering as synced lets the server call triggerAnim in m_7203_ and have the sweep
        // reach clients.
        GeoItem.registerSyncedAnimatable(this);
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // The focus sweeps once when work starts through it.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller's handler always returns STOP, so nothing plays on its own and only the
        // triggered "sweep" ever runs.
        controllers.add(new AnimationController<>(this, "focus", 0, state -> PlayState.STOP)
            .triggerableAnim("sweep", RawAnimation.begin().thenPlay("focus.sweep")));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and reused for every later call.
                if (renderer == null) {
                    renderer = new FocusRenderer();
                }
                return renderer;
            }
        });
    }

    // Work starts on the server only; sneaking takes a rod snapshot instead.
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) {
        if (!Config.on("brands")) {
            return InteractionResultHolder.m_19098_(p.m_21120_(hand));
        }
        // Client calls and players with no Mana id fall straight through to the result below and
        // do nothing.
        if (p instanceof ServerPlayer sp && Mana.id(sp) != null) {
            if (p.m_6144_()) {
                Mana.snapshot(sp, "rod");
            } else {
                try {
                    Brands.start(sp, hand);
                    // Brands.start can return normally without queuing work, for example when mana
                    // is off. The sweep is therefore gated on the focusWork entry that start
                    // stores, not on start simply not throwing.
                    if (Config.on("effects") && Mana.state(sp).m_128441_("focusWork")) {
                        triggerAnim(sp, GeoItem.getOrAssignId(sp.m_21120_(hand), sp.m_284548_()),
                            "focus", "sweep");
                    }
                } catch (IllegalArgumentException error) {
                    // Rejections from Brands.start carry a message meant for the player, so it is
                    // shown to them instead of failing the use.
                    sp.m_5661_(Component.m_237113_(error.getMessage()), true);
                }
            }
        }
        return InteractionResultHolder.m_19092_(p.m_21120_(hand), level.f_46443_);
    }
}
