/*
 * The game's text, taken from a StringSource: the characters' names by role, which TileMap reads
 * when it is made, and the dialogues by the number that the units file gives each character.
 */
public class GameText
{
	public static String[] characterNames;
	public String[][] dialogues;

	public GameText(StringSource source)
	{
		characterNames = source.getNames();
		dialogues = source.getTable();
	}
}
