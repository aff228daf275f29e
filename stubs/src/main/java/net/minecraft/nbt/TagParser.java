/*
 * Stand-in for Minecraft's TagParser (1.20.1, SRG names): reads a compound tag from its text form,
 * {key:value,...} (the "=" that the stand-in CompoundTag's toString writes is read too), with lists
 * [...], quoted or bare strings, true/false, and numbers whose suffix gives the type (b, L, f, d;
 * none: int, or double with a point).
 */
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class TagParser {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid NBT"));

    private final StringReader reader;

    private TagParser(StringReader reader) { this.reader = reader; }

    /** parseTag */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.compound();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw INVALID.createWithContext(parser.reader);
        return tag;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();
            String key = reader.canRead() && StringReader.isQuotedStringStart(reader.peek()) ? reader.readQuotedString() : bare();
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != ':' && reader.peek() != '=') throw INVALID.createWithContext(reader);
            reader.skip();
            tag.m_128365_(key, value());
            if (!separator('}')) break;
        }
        expect('}');
        return tag;
    }

    private String bare() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()))) reader.skip();
        if (reader.getCursor() == start) throw INVALID.createWithContext(reader);
        return reader.getString().substring(start, reader.getCursor());
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw INVALID.createWithContext(reader);
        reader.skip();
    }

    private ListTag list() throws CommandSyntaxException {
        expect('[');
        ListTag list = new ListTag();
        reader.skipWhitespace();
        // Typed arrays such as [I;1,2] fail here at the ';', whereas Minecraft reads them as array
        // tags. Mixed element types are accepted here, whereas Minecraft refuses them.
        while (reader.canRead() && reader.peek() != ']') {
            list.add(value());
            if (!separator(']')) break;
        }
        expect(']');
        return list;
    }

    private Tag number(String s) {
        try {
            char last = Character.toLowerCase(s.charAt(s.length() - 1));
            String body = s.substring(0, s.length() - 1);
            switch (last) {
                case 'b': return ByteTag.m_128266_(Byte.parseByte(body));
                case 'l': return LongTag.m_128882_(Long.parseLong(body));
                case 'f': return FloatTag.m_128566_(Float.parseFloat(body));
                case 'd': return DoubleTag.m_128500_(Double.parseDouble(body));
                // There is no 's' suffix, so 5s stays a string here, whereas Minecraft reads it as
                // a short. Java's number parsing also turns text such as Infinityd or NaNf into
                // numbers, which Minecraft keeps as strings.
                default: return s.contains(".") ? DoubleTag.m_128500_(Double.parseDouble(s)) : IntTag.m_128679_(Integer.parseInt(s));
            }
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return StringTag.m_129297_(s);
        }
    }

    /** Skips a comma (true: more follows) or stops before the closer (false). */
    private boolean separator(char closer) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        if (reader.canRead() && reader.peek() == closer) return false;
        throw INVALID.createWithContext(reader);
    }

    private Tag value() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw INVALID.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (StringReader.isQuotedStringStart(c)) return StringTag.m_129297_(reader.readQuotedString());
        String s = bare();
        // Only lower-case true and false become bytes here, whereas Minecraft ignores case, so
        // TRUE stays a string here.
        if (s.equals("true") || s.equals("false")) return ByteTag.m_128273_(s.equals("true"));
        return number(s);
    }
}
