package jalvelix;

/**
 * The name the block readers use for {@link GsonHelper}.
 */
public class MsgBlockBaseGson extends GsonHelper {
}
