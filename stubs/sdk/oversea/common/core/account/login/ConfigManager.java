package sdk.oversea.common.core.account.login;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): strings from the resources.
 */
public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public String getString(String name) {
        return sdk.oversea.core.lib.manager.login.ConfigManager.getInstance().getString(name);
    }
}
