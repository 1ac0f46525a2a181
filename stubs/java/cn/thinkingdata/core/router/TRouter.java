/** Stand-in for the analytics core library: routes a path to what a host registered for it. */
package cn.thinkingdata.core.router;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TRouter {
    /** A registered target that answers a navigation itself. */
    public interface RouteHandler {
        Object handle(String action, Map<String, Object> extras);
    }

    private static final TRouter INSTANCE = new TRouter();
    private final Map<String, Object> routes = new ConcurrentHashMap<>();

    public static TRouter getInstance() {
        return INSTANCE;
    }

    public void register(String path, Object target) {
        routes.put(path, target);
    }

    public Postcard build(String path) {
        return new Postcard(path);
    }

    public final class Postcard {
        private final String path;
        private String action;
        private final Map<String, Object> extras = new HashMap<>();

        private Postcard(String path) {
            this.path = path;
        }

        public Postcard withAction(String action) {
            this.action = action;
            return this;
        }

        public Postcard withString(String key, String value) {
            extras.put(key, value);
            return this;
        }

        public Postcard withInt(String key, int value) {
            extras.put(key, value);
            return this;
        }

        public Postcard withObject(String key, Object value) {
            extras.put(key, value);
            return this;
        }

        /** The registered target, or its handle(action, extras) when it is a RouteHandler; null when none. */
        public Object navigation() {
            Object target = routes.get(path);
            if (target instanceof RouteHandler) {
                return ((RouteHandler) target).handle(action, extras);
            }
            return target;
        }
    }
}
