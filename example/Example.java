import app.utils.config.AppConfig;

/**
 * A short caller of AppConfig, as an application would use it. It takes an endpoint as its
 * argument and prints the settings and the server address derived from them.
 */
public class Example {

    /**
     * Needs one argument, the endpoint; with no argument args[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        AppConfig config = AppConfig.getInstance();
        System.out.println("server.protocol = " + config.getConfig("server.protocol"));
        System.out.println("server.host = " + config.getConfig("server.host"));
        // A missing key throws NoSuchElementException here.
        System.out.println("server.port = " + config.getIntConfig("server.port"));
        // 30 is used only when server.timeout is absent.
        System.out.println("server.timeout (default 30) = " + config.getIntConfig("server.timeout", 30));
        System.out.println("address = " + config.getServerConfigAddress(args[0]));
        System.out.println("URI = " + config.getServerConfigURI(args[0]));
        AppConfig.addContextParamProperty("tenant", "demo");
        System.out.println("context params = " + AppConfig.getContextParamsOverride());
    }
}
