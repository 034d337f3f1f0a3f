package mirevel.rpc.msgpack;

import java.io.IOException;
import java.util.HashMap;

import org.dom4j.Element;
import org.msgpack.rpc.Server;

import mirevel.RunnableFilter;
import mirevel.app.IApp;
import mirevel.app.IAppCaller;
import mirevel.app.IHeartbeat;
import mirevel.app.TranMsg;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.module.IMsgLogFactory;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.service.SqnService;

/**
 * Stand-in for the mirevel TDS server: serves callTrans and sendHeartbeat of one app over msgpack-rpc.
 */
public class TdsServer implements IAppCaller, IHeartbeat {
	private final IApp app;
	private final ILog logger = Loggers.consoleLogger("TDS", "INFO");

	private TdsServer(IApp app) {
		this.app = app;
	}

	public static void start(IApp app, String host, int port) throws IOException {
		Server server = new Server();
		server.getEventLoop().getMessagePack().register(TranMsg.class, MsgPackClient.tranMsgTemplate);
		server.serve(new TdsServer(app));
		server.listen(host, port);
	}

	public TranMsg callTrans(final String appName, String service, final String logLevel, TranMsg msg) {
		final Element etf = (Element) msg.getBody();
		TdTransContainer container = app.getInstance(TdTransContainer.class);
		container.serviceRunner(service, new RunnableFilter() {
			public void run(Runnable r) {
				long msgid = app.getInstance(SqnService.class).getSqn(appName + ".TDS");
				Msg.BEGIN(String.format("TDS%013d", msgid), appName, "TDS");
				Etf.push(etf);
				Msg.setTmp("MSG", new HashMap());
				IMsgLogFactory logFactory = app.getInstance(IMsgLogFactory.class);
				Log.seed(logFactory.createMsgLogger(null, Msg.getMessageId(), logLevel));
				r.run();
			}
		}).run();
		return new TranMsg(Etf.peek());
	}

	public String sendHeartbeat(String appName, String data) {
		logger.info("收到[%s]的心跳包[%s]", appName, data);
		return data;
	}
}
