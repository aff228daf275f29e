/*
 * Declares the mod's sound events as entries of one deferred register under the auren_wending
 * namespace. Each field is created through make, which registers a supplier that builds the event
 * from the same id, so the field's name and its resource path always match. byName resolves an id
 * at run time through the global sound registry instead of these fields.
 */
package xyz.fennerix.wending;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class Sounds {
    /**
     * Must stay above the fields: static initializers run in order, and a make call before REG is
     * assigned would fail while the class loads.
     */
    public static final DeferredRegister<SoundEvent> REG =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "auren_wending");

    public static final RegistryObject<SoundEvent> CHALK_SCRATCH = make("chalk_scratch");
    public static final RegistryObject<SoundEvent> GLYPH_TONE = make("glyph_tone");
    public static final RegistryObject<SoundEvent> CHARGE_HUM = make("charge_hum");
    public static final RegistryObject<SoundEvent> RELEASE_STING = make("release_sting");
    public static final RegistryObject<SoundEvent> MOTES = make("motes");
    public static final RegistryObject<SoundEvent> CHIME = make("chime");
    public static final RegistryObject<SoundEvent> BOTCH_CRACK = make("botch_crack");
    public static final RegistryObject<SoundEvent> STRANGE_CHORD = make("strange_chord");
    public static final RegistryObject<SoundEvent> SINGING = make("singing");
    public static final RegistryObject<SoundEvent> KINDLE_WHOOSH = make("kindle_whoosh");
    public static final RegistryObject<SoundEvent> STILL_HISS = make("still_hiss");
    public static final RegistryObject<SoundEvent> TORCH_GUTTER = make("torch_gutter");
    public static final RegistryObject<SoundEvent> LANTERN_BREATH = make("lantern_breath");
    public static final RegistryObject<SoundEvent> BOOK_PAGE = make("book_page");
    public static final RegistryObject<SoundEvent> QUILL = make("quill");
    public static final RegistryObject<SoundEvent> SILENCE_HEARTBEAT = make("silence_heartbeat");
    public static final RegistryObject<SoundEvent> SILENCE_TONE = make("silence_tone");
    public static final RegistryObject<SoundEvent> LISTENER_VOICE = make("listener_voice");
    public static final RegistryObject<SoundEvent> DOOR = make("door");
    public static final RegistryObject<SoundEvent> FLOOD_ROAR = make("flood_roar");
    public static final RegistryObject<SoundEvent> BRASS_WHIRR = make("brass_whirr");
    public static final RegistryObject<SoundEvent> VHARUK_VOICE = make("vharuk_voice");
    public static final RegistryObject<SoundEvent> MOTHER_VOICE = make("mother_voice");
    public static final RegistryObject<SoundEvent> MISWROUGHT_VOICE = make("miswrought_voice");
    public static final RegistryObject<SoundEvent> IGNIS_VOICE = make("ignis_voice");
    public static final RegistryObject<SoundEvent> ARCHIVIST_VOICE = make("archivist_voice");
    public static final RegistryObject<SoundEvent> WYRDWRIGHT_VOICE = make("wyrdwright_voice");
    public static final RegistryObject<SoundEvent> ODRAVAN_VOICE = make("odravan_voice");
    public static final RegistryObject<SoundEvent> UNREMEMBERED_BREATH = make("unremembered_breath");
    public static final RegistryObject<SoundEvent> WRAITH_VOICE = make("wraith_voice");
    public static final RegistryObject<SoundEvent> RAVEN_CALL = make("raven_call");
    public static final RegistryObject<SoundEvent> HOUND_BAY = make("hound_bay");
    public static final RegistryObject<SoundEvent> CLERK_VOICE = make("clerk_voice");
    /**
     * Registered like every other entry, so they resolve through byName as well.
     */
    public static final RegistryObject<SoundEvent> PLACEHOLDER_MUSIC_VHARUK = make("placeholder_music_vharuk");
    public static final RegistryObject<SoundEvent> PLACEHOLDER_MUSIC_MOTHER = make("placeholder_music_mother");
    public static final RegistryObject<SoundEvent> PLACEHOLDER_MUSIC_IGNIS = make("placeholder_music_ignis");
    public static final RegistryObject<SoundEvent> PLACEHOLDER_MUSIC_ARCHIVIST = make("placeholder_music_archivist");
    public static final RegistryObject<SoundEvent> PLACEHOLDER_MUSIC_WYRDWRIGHT = make("placeholder_music_wyrdwright");
    public static final RegistryObject<SoundEvent> PLACEHOLDER_MUSIC_ODRAVAN = make("placeholder_music_odravan");
    public static final RegistryObject<SoundEvent> PLACEHOLDER_UNDERWAKE_AMBIENCE = make("placeholder_underwake_ambience");

    /**
     * The supplier is only stored here; the SoundEvent is built when the register is run, and the
     * field's get returns it after that.
     */
    private static RegistryObject<SoundEvent> make(String id) {
        return REG.register(id, () -> SoundEvent.m_262824_(
                new ResourceLocation("auren_wending", id)));
    }

    // unknown ids fall back to the chime
    public static SoundEvent byName(String id) {
        // Looks up the whole registry, so any sound in this namespace is found, even one without a
        // field here.
        var event = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("auren_wending", id));
        // CHIME.get() needs the register to have run already, so calling byName before that fails
        // instead of falling back.
        return event == null ? CHIME.get() : event;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private Sounds() {}
}
