/*
 * Immutable pair of an emoji's text and an ARGB colour int, both fixed at construction and only
 * read back.
 */
package emoji;

/**
 * An emoji: its text, and the colour of the bundled art that is drawn in its place when the
 * system's emoji are not used.
 */
public class EmojiItem {

	private final String emoji;
	private final int color;

	public EmojiItem(String emoji, int color) {
		this.emoji = emoji;
		this.color = color;
	}

	public String getEmoji() {
		return emoji;
	}

	public int getColor() {
		return color;
	}
}
