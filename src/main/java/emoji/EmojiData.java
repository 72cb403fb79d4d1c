/*
 * Holds the fixed emoji list as one public static array, built when the class loads. Each entry
 * pairs an emoji's text, made from a Unicode code point, with an ARGB colour.
 */
package emoji;

/**
 * The bundled emoji: the ones the emoji panel offers, each with the colour of its bundled art.
 */
public class EmojiData {

	/**
	 * Character.toChars gives two chars (a surrogate pair) for code points above 0xFFFF, so every
	 * entry but the last has a two-char string, while 0x2764 gives one char. Colours are
	 * 0xAARRGGBB ints with alpha FF, that is fully opaque. An item's index is its position in this
	 * array.
	 */
	public static final EmojiItem[] items = {
			new EmojiItem(new String(Character.toChars(0x1F600)), 0xFFFFC83D),
			new EmojiItem(new String(Character.toChars(0x1F601)), 0xFFFFB830),
			new EmojiItem(new String(Character.toChars(0x1F602)), 0xFFFFA726),
			new EmojiItem(new String(Character.toChars(0x1F603)), 0xFFFFD54F),
			new EmojiItem(new String(Character.toChars(0x1F604)), 0xFFFFCA28),
			new EmojiItem(new String(Character.toChars(0x1F60A)), 0xFFFFB74D),
			new EmojiItem(new String(Character.toChars(0x1F609)), 0xFFFFE082),
			new EmojiItem(new String(Character.toChars(0x1F60B)), 0xFFFF8A65),
			new EmojiItem(new String(Character.toChars(0x1F60E)), 0xFF8D6E63),
			new EmojiItem(new String(Character.toChars(0x1F60D)), 0xFFF06292),
			new EmojiItem(new String(Character.toChars(0x1F618)), 0xFFEC407A),
			new EmojiItem(new String(Character.toChars(0x1F61C)), 0xFFBA68C8),
			new EmojiItem(new String(Character.toChars(0x1F60F)), 0xFFA1887F),
			new EmojiItem(new String(Character.toChars(0x1F612)), 0xFF90A4AE),
			new EmojiItem(new String(Character.toChars(0x1F61E)), 0xFF7986CB),
			new EmojiItem(new String(Character.toChars(0x1F622)), 0xFF4FC3F7),
			new EmojiItem(new String(Character.toChars(0x1F62D)), 0xFF29B6F6),
			new EmojiItem(new String(Character.toChars(0x1F621)), 0xFFE53935),
			new EmojiItem(new String(Character.toChars(0x1F631)), 0xFF9575CD),
			new EmojiItem(new String(Character.toChars(0x1F634)), 0xFF80CBC4),
			new EmojiItem(new String(Character.toChars(0x1F44D)), 0xFF66BB6A),
			new EmojiItem(new String(Character.toChars(0x1F44F)), 0xFF26A69A),
			new EmojiItem(new String(Character.toChars(0x1F64F)), 0xFFFFAB91),
			new EmojiItem(new String(Character.toChars(0x2764)), 0xFFE91E63)
	};
}
