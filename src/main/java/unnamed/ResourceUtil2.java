package unnamed;

/**
 * ResourceUtil for BgmPlayer, which also keeps clip 4's bytes here.
 */
public class ResourceUtil2 extends ResourceUtil
{
    public static SoundData loader = null;
}
