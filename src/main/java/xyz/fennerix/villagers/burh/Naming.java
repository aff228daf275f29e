/*
 * Builds a burh's name from a stem and an ending, both picked by a hash of its x and z, and
 * retries until it finds a name no burh on the roll already has. The same position always yields
 * the same sequence of candidates.
 */
package xyz.fennerix.villagers.burh;

/**
 * Old-English-style place names: a stem from {@code FIRST}, then an ending from {@code LAST}, picked by a hash of the
 * position.
 */
final class Naming
{
 private Naming()
 {
 }

 private static final String[] FIRST = {
  "Eofor", "Wulf", "Ead", "Stan", "Hæth", "Mere", "Æsc", "Beorn", "Cyne", "Dun",
  "Elm", "Fen", "Gold", "Hreod", "Leof", "Mæd", "Ox", "Sæ", "Thorn", "Wic",
  "Wealh", "Hrof", "Byrn", "Ceol", "Grim", "Heort", "Lind", "Rād"};

 private static final String[] LAST = {
  "wic", "tun", "ham", "burh", "ford", "stede", "leah", "feld", "dene", "worth",
  "hyth", "brycg", "mere", "holt"};

 /** A name not yet taken by any other burh. */
 static String name(Burhs roll, int x, int z)
 {
  // Each retry scrambles h further, so a taken name leads to a new candidate rather than the same
  // one.
  long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
  for (int tries = 0; tries < 40; tries++)
  {
   h += 0x9E3779B97F4A7C15L;
   h ^= h >>> 29;
   h *= 0xBF58476D1CE4E5B9L;
   h ^= h >>> 32;
   // The stem uses the low bits and the ending uses bits from 20 up, so the two picks vary
   // separately.
   String name = FIRST[Math.floorMod(h, FIRST.length)]
    + LAST[Math.floorMod(h >>> 20, LAST.length)];
   if (roll.all().stream().noneMatch(b -> b.name.equals(name)))
   {
    return name;
   }
  }
  // After 40 clashes the name falls back to the first stem and ending plus the roll size plus one.
  return FIRST[0] + LAST[0] + " " + (roll.all().size() + 1);
 }
}
