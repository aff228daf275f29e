/*
 * Takes over chat: onChat reads the two config toggles, parses a prefix into a Mode, cancels the
 * server's own broadcast and calls deliver. deliver gets the hearing distance from range and an
 * optional tongue from Tongues, then sends each recipient a component built by line, with plain or
 * scrambled words chosen per recipient. Hear-all players come from SpraecData, and each delivery
 * is written to AurenSpraec.LOG.
 */
package xyz.fennerix.spraec;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;

/** Local chat ranges and tongue rendering. Listens to chat at EventPriority.LOWEST. */
public final class Speech {
  private Speech() {}

  public enum Mode { SAY, SHOUT, WHISPER, OOC }

  public static void onChat(ServerChatEvent event) {
    boolean local = SpraecConfig.LOCAL.get();
    boolean tongues = SpraecConfig.TONGUES.get();
    if (!local && !tongues) return; // both off: leave chat entirely to the server

    String raw = event.getRawText().strip();
    Mode mode = Mode.SAY;
    String text = raw;
    // OOC is parsed even when local is off; the closing "))" is optional, so "((brb))" and "((brb"
    // both give "brb".
    if (raw.startsWith("((")) {
      mode = Mode.OOC;
      text = raw.substring(2);
      if (text.endsWith("))")) text = text.substring(0, text.length() - 2);
    } else if (local && raw.startsWith("!")) {
      mode = Mode.SHOUT;
      text = raw.substring(1);
    } else if (local && raw.startsWith("~")) {
      mode = Mode.WHISPER;
      text = raw.substring(1);
    }
    // A second strip drops space after the prefix, so "! hi" becomes "hi".
    text = text.strip();
    // Cancelled even when empty, so the server never broadcasts it itself.
    event.setCanceled(true);
    // A bare prefix such as "!" or "(())" is swallowed without any message.
    if (text.isEmpty()) return;

    deliver(event.getPlayer(), mode, text, local, tongues);
  }

  // -1 = server-wide.

  public static int range(Mode mode, boolean local) {
    // OOC, or any mode with local off, returns -1, which deliver treats as reaching everyone.
    if (!local || mode == Mode.OOC) return -1;
    return switch (mode) {
      case SHOUT -> SpraecConfig.SHOUT.get();
      case WHISPER -> SpraecConfig.WHISPER.get();
      default -> SpraecConfig.SAY.get();
    };
  }

  /** Fans the message out to the speaker, players within range and hear-all GMs. Distance is
   *  measured from where the speaker is now; other dimensions count as infinitely far. */
  static void deliver(ServerPlayer speaker, Mode mode, String text, boolean local, boolean tongues) {
    MinecraftServer server = speaker.f_8924_;
    int range = range(mode, local);

    // Tongues.speaking may return null, and then every recipient gets the plain text.
    Tongues.Tongue tongue = (tongues && mode != Mode.OOC) ? Tongues.speaking(speaker) : null;
    // The scramble is worked out once and shared by every recipient who does not know the tongue.
    String garbled = tongue == null ? text : Tongues.scramble(tongue, text);

    SpraecData data = SpraecData.get(server);
    int heard = 0;
    int understood = 0;
    for (ServerPlayer p : server.m_6846_().m_11314_()) {
      boolean self = p == speaker;
      // Players whose m_9236_ differs from the speaker's get infinite distance, so with range 16
      // they are never near, while a player 20 blocks away in the same m_9236_ is also out.
      double d = p.m_9236_() == speaker.m_9236_() ? Math.sqrt(p.m_20280_(speaker)) : Double.POSITIVE_INFINITY;
      boolean near = range < 0 || d <= range;
      // hearall widens who receives the line, not the range: GMs out of range are not counted as hearers.
      boolean gm = local && data.hearAll.contains(p.m_20148_()) && p.m_20310_(2);
      if (!self && !near && !gm) continue;

      // The speaker and hear-all GMs always see the plain text.
      boolean knows = tongue == null || self || gm || Tongues.knows(p, tongue.id());
      // Only other players within range count, so the speaker alone gives heard = 0.
      if (!self && near) {
        heard++;
        if (knows) understood++;
      }
      // Out-of-range GMs get their distance passed on so line can add a prefix; recipients in
      // range get null.
      p.m_213846_(line(speaker, mode, tongue, knows ? text : garbled, near ? null : d));
    }

    // The notice is sent only for ranged modes, never for server-wide ones.
    if (range >= 0 && heard == 0 && SpraecConfig.UNHEARD.get()) {
      speaker.m_5661_(Component.m_237113_(mode == Mode.WHISPER
              ? "No one is close enough to hear your whisper." : "No one is near enough to hear you.")
          .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    // Server log of every message with its range and hearers.
    AurenSpraec.LOG.info("[chat] {} {} {} ({}){} heard by {}{}: {}",
        mode.name().toLowerCase(Locale.ROOT), range < 0 ? "all" : range + "m",
        speaker.m_36316_().getName(), speaker.m_5446_().getString(),
        tongue == null ? "" : " in " + tongue.id(),
        heard, tongue == null ? "" : " (" + understood + " understood)", text);
  }

  /** What one recipient sees. {@code far} is non-null when the recipient is out of range and
   *  hears through hearall: a small gray distance prefix. */
  static Component line(ServerPlayer speaker, Mode mode, @Nullable Tongues.Tongue tongue,
                        String words, @Nullable Double far) {
    MutableComponent out = Component.m_237119_();
    if (far != null) {
      // Infinite distance shows "[elsewhere] "; otherwise the distance is rounded, e.g. 37.6 gives
      // "[38m] ".
      out.m_7220_(Component.m_237113_(far.isInfinite() ? "[elsewhere] "
              : "[" + Math.round(far) + "m] ").m_130940_(ChatFormatting.DARK_GRAY));
    }
    // OOC returns early, so it never gets a tongue tag or shout and whisper styling, and it uses
    // m_36316_().getName() instead of m_5446_().
    if (mode == Mode.OOC) {
      return out.m_7220_(Component.m_237113_("[OOC] ").m_130940_(ChatFormatting.DARK_GRAY))
          .m_7220_(Component.m_237113_(speaker.m_36316_().getName() + ": " + words)
              .m_130940_(ChatFormatting.GRAY));
    }
    out.m_130946_("<").m_7220_(speaker.m_5446_()).m_130946_("> ");
    if (mode == Mode.SHOUT) out.m_7220_(Component.m_237113_("shouts: ").m_130940_(ChatFormatting.GRAY));
    if (mode == Mode.WHISPER) {
      out.m_7220_(Component.m_237113_("whispers: ").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
    // The tongue name is shown even to recipients who get the scrambled words.
    if (tongue != null) {
      out.m_7220_(Component.m_237113_("[" + tongue.name() + "] ").m_130940_(ChatFormatting.DARK_AQUA));
    }
    MutableComponent said = Component.m_237113_(words);
    if (mode == Mode.SHOUT) said.m_130940_(ChatFormatting.BOLD);
    if (mode == Mode.WHISPER) said.m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
    return out.m_7220_(said);
  }
}
