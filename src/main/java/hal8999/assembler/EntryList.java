/*
 * Collects a growing list of entries as parallel kinds and texts arrays, with size counting the
 * used slots, plus one value and optional label that setValue sets together. grow extends both
 * arrays together, so index i names the same entry in each.
 */
package hal8999.assembler;

import hal8999.ttf.ByteUtil;

final class EntryList
{
  int size;
  int[] kinds;
  String[] texts;
  int value;
  String label;

  EntryList ()
  {
    kinds = new int[16];
    texts = new String[16];
  }

  void grow ()
  {
    kinds = ByteUtil.growInts(kinds, 16);
    texts = ByteUtil.growStrings(texts, 16);
  }

  final void addEntry (int kind, String text)
  {
    if (size == kinds.length) grow();
    kinds[size] = kind;
    texts[size++] = text;
  }

  final void addKind (int kind)
  {
    if (size == kinds.length) grow();
    kinds[size] = kind;
    texts[size++] = null;
  }

  final void promoteKind (int pos, int value, int newKind)
  {
    // Only an entry whose kind is exactly value is changed to newKind.
    if (kinds[pos] == value) kinds[pos] = newKind;
  }

  final boolean kindIs (int i, int kind)
  {
    if (kinds[i] == kind) return (true);
    return (false);
  }

  final void setValue (int value, String label)
  {
    this.value = value;
    this.label = label;
  }

  final boolean isZero ()
  {
    if (value == 0) return (true);
    return (false);
  }

  final boolean hasLabel ()
  {
    if (label != null) return (true);
    return (false);
  }

  /**
   * Only the low 8 bits of value become the character, so a value of 0x141 gives the same string
   * as 0x41.
   */
  final String toCharString ()
  {
    return (new StringBuffer().append((char)(value & 0xFF)).toString());
  }
}
