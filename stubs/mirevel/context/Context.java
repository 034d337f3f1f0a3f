package mirevel.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the mirevel platform: instances seeded for the current thread.
 */
public final class Context {
	private static final ThreadLocal<Map<Class<?>, Object>> slots = new ThreadLocal<Map<Class<?>, Object>>() {
		protected Map<Class<?>, Object> initialValue() {
			return new HashMap<Class<?>, Object>();
		}
	};

	private Context() {
	}

	public static <T> void seed(Class<T> type, T instance) {
		slots.get().put(type, instance);
	}

	public static <T> T getInstance(Class<T> type) {
		return type.cast(slots.get().get(type));
	}
}
