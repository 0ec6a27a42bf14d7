package I;

/**
 * The type of PluginBootstrap.state.
 */
public interface x0 {
}
