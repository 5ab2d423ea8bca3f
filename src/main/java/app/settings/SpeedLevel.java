/*
 * Five named speed levels, each carrying an odd integer level from 1 (FASTEST) to 9 (ULTRA).
 */
package app.settings;

public enum SpeedLevel
{
    FASTEST(1),

    FAST(3),

    NORMAL(5),

    MAXIMUM(7),

    ULTRA(9);

    private int level;

    SpeedLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

}
