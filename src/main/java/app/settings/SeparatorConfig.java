/*
 * Immutable, serializable set of three separator characters for key-value pairs, items and lists.
 * The defaults are ':' for key-value pairs and ',' for items and lists, and createDefault returns
 * that same configuration.
 */
package app.settings;

import java.io.Serializable;

public class SeparatorConfig implements Serializable
{	
	private static final long serialVersionUID = 1L;
	private final char keyValueSeparator;
	private final char itemSeparator;
	private final char listSeparator;
	
	public SeparatorConfig()
	{
		this(':', ',', ',');
	}
	
	public static SeparatorConfig createDefault()
	{
		return new SeparatorConfig();
	}

	public char getListSeparator()
	{
		return listSeparator;
	}

	public char getItemSeparator()
	{
		return itemSeparator;
	}

	public char getKeyValueSeparator()
	{
		return keyValueSeparator;
	}
	
    public SeparatorConfig(char keyValueSeparator, char itemSeparator, char listSeparator)
    {
        this.keyValueSeparator = keyValueSeparator;
        this.itemSeparator = itemSeparator;
        this.listSeparator = listSeparator;
    }
}
