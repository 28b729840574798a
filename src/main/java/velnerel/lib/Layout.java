/*
 * Shared text layout values: wrap width 250 and line spacing 28.
 */
package velnerel.lib;

public final class Layout
{
	public static int maxWidth;
	public static float lineSpacing;

	static
	{
		maxWidth = 250;
		lineSpacing = 28.0F;
	}
}
