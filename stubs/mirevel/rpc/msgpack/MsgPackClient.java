package mirevel.rpc.msgpack;

import java.io.IOException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Template;
import org.msgpack.unpacker.Unpacker;
import org.msgpack.rpc.Client;

import mirevel.app.TranMsg;

/**
 * Stand-in for the mirevel platform: proxies of TDS interfaces over a msgpack-rpc client.
 * A TranMsg crosses as the XML of its ETF tree.
 */
public class MsgPackClient {
	static final Template<TranMsg> tranMsgTemplate = new AbstractTemplate<TranMsg>() {
		public void write(Packer pk, TranMsg msg, boolean required) throws IOException {
			if (msg == null) {
				pk.writeNil();
			} else {
				pk.write(((Element) msg.getBody()).asXML());
			}
		}

		public TranMsg read(Unpacker u, TranMsg to, boolean required) throws IOException {
			if (u.trySkipNil()) {
				return null;
			}
			try {
				return new TranMsg(DocumentHelper.parseText(u.readString()).getRootElement());
			} catch (DocumentException e) {
				throw new IOException(e);
			}
		}
	};

	private final Client client;

	public MsgPackClient(Client client) {
		this.client = client;
		client.getEventLoop().getMessagePack().register(TranMsg.class, tranMsgTemplate);
	}

	public <T> T proxy(Class<T> type) {
		return client.proxy(type);
	}
}
