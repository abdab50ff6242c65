package unnamed;

/**
 * A clip's bytes, kept as they were loaded from the sound bank.
 */
public final class SoundData
{
    public final byte[] data;

    public SoundData(byte[] data)
    {
        // Keeps the given array, not a copy, so later changes to it show here.
        this.data = data;
    }
}
