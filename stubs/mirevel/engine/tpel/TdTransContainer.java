package mirevel.engine.tpel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mirevel.RunnableFilter;
import mirevel.app.ITransContainer;

/**
 * Stand-in for the mirevel TPEL engine: services are Runnables registered by name.
 */
public class TdTransContainer implements ITransContainer {
	private final Map<String, Runnable> services = new ConcurrentHashMap<String, Runnable>();

	public void addService(String name, Runnable service) {
		services.put(name, service);
	}

	public Runnable serviceRunner(String service, final RunnableFilter filter) {
		final Runnable r = services.get(service);
		if (r == null) {
			throw new IllegalArgumentException(String.format("交易[%s]不存在", service));
		}
		return new Runnable() {
			public void run() {
				filter.run(r);
			}
		};
	}
}
