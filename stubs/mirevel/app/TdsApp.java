package mirevel.app;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mirevel.core.Stage;
import mirevel.engine.module.IMsgLogFactory;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.log.ILog;
import mirevel.log.ILogHandler;
import mirevel.log.Loggers;
import mirevel.log.MixedLogHandler;
import mirevel.log.TdFileHandler;
import mirevel.log.TdLogger;
import mirevel.service.SqnService;
import mirevel.util.ResourceLocator;

/**
 * Stand-in for the mirevel platform: an app with its stage, home folder, sequence service,
 * message-log factory and transaction container.
 */
public class TdsApp implements IApp {
	private final String name;
	private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	public TdsApp(String name, final Stage stage, File home) {
		this.name = name;
		final ResourceLocator res = new ResourceLocator(home);
		TdTransContainer container = new TdTransContainer();
		instances.put(Stage.class, stage);
		instances.put(ResourceLocator.class, res);
		instances.put(SqnService.class, new SqnService());
		instances.put(ITransContainer.class, container);
		instances.put(TdTransContainer.class, container);
		instances.put(IMsgLogFactory.class, new IMsgLogFactory() {
			public ILog createMsgLogger(ILogHandler errHandler, String messageId, String level) {
				if (stage == Stage.TOOL) {
					return Loggers.consoleLogger(messageId, level);
				}
				String path = new SimpleDateFormat("'trc/'yyyyMM/dd/").format(new Date()) + messageId + ".trc";
				ILogHandler trc = new TdFileHandler(res.getFile(path).getPath());
				return new TdLogger(messageId, Loggers.toLevel(level),
						errHandler == null ? trc : new MixedLogHandler(trc, errHandler));
			}
		});
	}

	public String getName() {
		return name;
	}

	public <T> T getInstance(Class<T> type) {
		return type.cast(instances.get(type));
	}
}
