/*
 * The characters' names, in the order of /res/role.bin, and their dialogues in English, one
 * String[] a dialogue; an empty string is an empty line.
 */
public class EnglishText implements StringSource
{
	public String[] getNames()
	{
		return new String[] { "Arin", "Elder Tobin", "Lissa" };
	}

	public String[][] getTable()
	{
		return new String[][] {
			{
				"Welcome to the valley, traveller. Few come this way since the lake began to rise.",
				"Every spring the water takes another row of the meadow, and the old stones on the shore stand a little deeper in it.",
				"Keep to the grass and you will come to no harm. The water here is colder and deeper than it looks.",
				"Lissa lives down by the south shore. Tell her the elder sends his greetings."
			},
			{
				"Oh! You startled me.",
				"",
				"I was counting the fish by the shore. Forty-one today, and not one of them the same colour."
			}
		};
	}
}
